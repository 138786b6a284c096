package app.ui

/**
 * Preview replacement: a dropped file lands on the slot of the previous preview ([swapOrAppend]),
 * and closing it brings the displaced file back ([undoSwap]).
 */
object PreviewSwapper {
  /**
   * Land [dropped] on [previous]'s slot instead of appending; reports which slot it displaced.
   * Returns the list unchanged when the file is already open, and appends when [previous] is null or
   * no longer in the list.
   */
  fun swapOrAppend(openFiles: List<String>, previous: String?, dropped: String): SwapResult {
    // Dropping a file that is already open changes nothing, so the same file never fills two
    // slots.
    if (dropped in openFiles) return SwapResult(openFiles, swap = null)
    // A null or no-longer-open previous both give -1, which falls through to appending.
    val index = previous?.let { openFiles.indexOf(it) } ?: -1
    if (index < 0) return SwapResult(openFiles + dropped, swap = null)
    val replaced = openFiles[index]
    // E.g. [a, b, c] with previous b and dropped d gives [a, d, c] and PreviewSwap(1, b, d).
    return SwapResult(openFiles.toMutableList().also { it[index] = dropped }, swap = PreviewSwap(index, replaced, dropped))
  }

  /**
   * Insert the swapped file back at its recorded slot, just before [closing], when the swap still
   * applies: [closing] is the opened file, still sits in that slot, and the replaced file isn't open.
   * Otherwise return the list with [closing] in it.
   */
  fun undoSwap(openFiles: List<String>, swap: PreviewSwap?, closing: String): List<String> {
    // All three checks must hold, or restoring would duplicate the replaced file or put it in the
    // wrong slot.
    val valid =
      swap?.takeIf { it.opened == closing && openFiles.getOrNull(it.index) == closing && it.replaced !in openFiles }
    // E.g. [a, d, c] with swap (1, b, d) gives [a, b, d, c].
    if (valid != null) return openFiles.toMutableList().also { it.add(valid.index, valid.replaced) }
    return if (closing in openFiles) openFiles else openFiles + closing
  }
}
