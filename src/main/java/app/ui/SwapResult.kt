package app.ui

/** The open files after a drop, and the swap it made (null when it appended or changed nothing). */
data class SwapResult(val openFiles: List<String>, val swap: PreviewSwap?)
