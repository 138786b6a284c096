package app.ui

/** A click handler together with whether it is enabled. */
class ClickAction(
  val enabled: Boolean,
  val onClick: () -> Unit,
)
