/*
 * Does the same forwarding as ItemEventBinder: an InspectorViewModel exposed as a NavRoute
 * callback that calls b.
 */
package app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [InspectorViewModel.b] for a [NavRoute]. */
internal class ItemEventRelay(vm: InspectorViewModel) :
    FunctionReferenceImpl(1, vm, InspectorViewModel::class.java, "b", "b(Lds/cew;)V", 0),
    Function1<NavRoute, Any?> {
    /**
     * Each call reaches the view model passed to the constructor.
     */
    override fun invoke(p1: NavRoute) {
        (receiver as InspectorViewModel).b(p1)
    }
}
