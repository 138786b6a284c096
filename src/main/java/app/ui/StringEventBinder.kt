/*
 * Wraps an InspectorViewModel as a String callback that forwards to its d method.
 */
package app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [InspectorViewModel.d]. */
internal class StringEventBinder(vm: InspectorViewModel) :
    FunctionReferenceImpl(1, vm, InspectorViewModel::class.java, "d", "d(Ljava/lang/String;)V", 0),
    Function1<String, Any?> {
    /**
     * The receiver is cast back to the view model before d is called.
     */
    override fun invoke(p1: String) {
        (receiver as InspectorViewModel).d(p1)
    }
}
