package app.ui

import kotlinx.coroutines.CoroutineScope

/** Live inputs of the preview panes, plus a coroutine scope held for them. */
class PreviewState(
  val source: FileSource?,
  val workspace: Workspace,
  val preferences: Preferences,
  private val scope: CoroutineScope,
)
