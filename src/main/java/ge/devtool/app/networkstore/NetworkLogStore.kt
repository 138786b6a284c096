/*
 * Keeps reported network transactions as an immutable list in a state flow, so each add or clear
 * hands collectors a new list.
 */
package ge.devtool.app.networkstore

import ge.devtool.app.model.NetworkTransaction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** The requests the runs reported, oldest first. */
class NetworkLogStore {
    private val items = MutableStateFlow<List<NetworkTransaction>>(emptyList())
    val state: StateFlow<List<NetworkTransaction>> = items

    /**
     * MutableStateFlow.update retries when another write lands first, so concurrent adds keep
     * every entry.
     */
    fun add(transaction: NetworkTransaction) = items.update { it + transaction }

    fun clear() {
        items.value = emptyList()
    }
}
