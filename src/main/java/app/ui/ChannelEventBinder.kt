/*
 * Lets a DevToolNavigator be called as a function of two strings that forwards to its b method;
 * the leading 2 is that arity.
 */
package app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [DevToolNavigator.b]. */
internal class ChannelEventBinder(devNavigator: DevToolNavigator) :
    FunctionReferenceImpl(
        2,
        devNavigator,
        DevToolNavigator::class.java,
        "b",
        "b(Ljava/lang/String;Ljava/lang/String;)V",
        0,
    ),
    Function2<String?, String?, Any?> {
    /**
     * Both nullable strings pass through unchanged.
     */
    override fun invoke(p1: String?, p2: String?) {
        (receiver as DevToolNavigator).b(p1, p2)
    }
}
