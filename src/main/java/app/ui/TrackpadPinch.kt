package app.ui

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.HostOs
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import javax.swing.JComponent

/**
 * Hooks macOS trackpad pinch gestures onto a Swing component. The `com.apple.eawt.event` gesture
 * API is reached through reflection and a dynamic proxy, so nothing here refers to it at compile time.
 */
internal object TrackpadPinch {

    /**
     * Installs a `MagnificationListener` on [component]; [onMagnify] gets the magnification of each
     * event. Does nothing on non-macOS hosts and logs a warning when the gesture API is unavailable.
     */
    fun installTrackpadPinch(component: JComponent, onMagnify: (Double) -> Unit) {
        if (!HostOs.isMac) return
        // Any missing class or method is caught here, and the component is left without a
        // listener.
        runCatching {
            val listenerClass = Class.forName("com.apple.eawt.event.MagnificationListener")
            val eventClass = Class.forName("com.apple.eawt.event.MagnificationEvent")
            val getMag = eventClass.getMethod("getMagnification")
            // The proxy answers the Object methods itself. Returning null for `hashCode` or
            // `equals` would fail when it is unboxed to a primitive.
            val handler = InvocationHandler { proxy, method, args ->
                when (method.name) {
                    "magnify" -> {
                        // `args[0]` is the MagnificationEvent; the boxed double result is
                        // unwrapped here.
                        onMagnify(getMag.invoke(args[0]) as Double)
                        null
                    }
                    "toString" -> "TrackpadPinch"
                    "equals" -> proxy === args?.firstOrNull()
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> null
                }
            }
            // The listener interface must be visible to the system class loader, otherwise this
            // throws and the failure is logged.
            val proxy = Proxy.newProxyInstance(
                ClassLoader.getSystemClassLoader(), arrayOf(listenerClass), handler,
            )
            // Registers the proxy through GestureUtilities.addGestureListenerTo(JComponent, GestureListener).
            Class.forName("com.apple.eawt.event.GestureUtilities")
                .getMethod(
                    "addGestureListenerTo", JComponent::class.java,
                    Class.forName("com.apple.eawt.event.GestureListener"),
                )
                .invoke(null, component, proxy)
        }.onFailure {
            AppLogger.w("TrackpadPinch", "No trackpad pinch: ${it.javaClass.simpleName}", it)
        }
    }
}
