package app.ui

/** A preview swap: [replaced] occupied slot [index], so closing [opened] restores it. */
data class PreviewSwap(val index: Int, val replaced: String, val opened: String)
