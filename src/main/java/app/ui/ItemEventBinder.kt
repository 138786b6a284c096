/*
 * Wraps an InspectorViewModel as a one-argument NavRoute callback that forwards to its b method.
 */
package app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [InspectorViewModel.b] for a [NavRoute]. */
internal class ItemEventBinder(vm: InspectorViewModel) :
    FunctionReferenceImpl(1, vm, InspectorViewModel::class.java, "b", "b(Lds/cew;)V", 0),
    Function1<NavRoute, Any?> {
    /**
     * The receiver is the view model given to the constructor, cast back before the call.
     */
    override fun invoke(p1: NavRoute) {
        (receiver as InspectorViewModel).b(p1)
    }
}
