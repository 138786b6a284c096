/*
 * Has the same String-callback shape as StringEventBinder, but forwards to c instead of d.
 */
package app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [InspectorViewModel.c]. */
internal class StringEventRelay(vm: InspectorViewModel) :
    FunctionReferenceImpl(1, vm, InspectorViewModel::class.java, "c", "c(Ljava/lang/String;)V", 0),
    Function1<String, Any?> {
    /**
     * Calls c on the view model held as the receiver.
     */
    override fun invoke(p1: String) {
        (receiver as InspectorViewModel).c(p1)
    }
}
