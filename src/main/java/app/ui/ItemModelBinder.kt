/*
 * Exposes an InspectorViewModel as a one-argument ConnectionState callback.
 */
package app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [InspectorViewModel.b] for a [ConnectionState]. */
internal class ItemModelBinder(vm: InspectorViewModel) :
    FunctionReferenceImpl(1, vm, InspectorViewModel::class.java, "b", "b(Lds/bpj;)V", 0),
    Function1<ConnectionState, Any?> {
    /**
     * The ConnectionState argument selects this b overload rather than the NavRoute one that
     * ItemEventBinder calls.
     */
    override fun invoke(p1: ConnectionState) {
        (receiver as InspectorViewModel).b(p1)
    }
}
