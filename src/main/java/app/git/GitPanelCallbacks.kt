/*
 * Bundles six callback functions into one holder whose fields never change.
 */
package app.git

/**
 * Only onStatusChange takes an argument, a GitBranch that may be null.
 */
private class GitPanelCallbacks(
  val onUndo: () -> Unit,
  val onRestore: () -> Unit,
  val onCommit: () -> Unit,
  val onReset: () -> Unit,
  val onStatusChange: (GitBranch?) -> Unit,
  val onDismiss: () -> Unit,
)
