/*
 * Lays out the Git panel from the project's repository state: a load effect fills that state, each
 * state gets its own pane, and the notices always sit below. A readable repository shows a top bar
 * with the branch, any read error, the busy message and the Update and Push buttons. Below that
 * come a switch between changed files and the project's items, the changes list, and a commit box
 * for the selected files. Opening a file replaces all of this with its file screen until the file
 * drops out of the status list. Actions launch coroutines and hand their SyncResult to
 * RestoreActions.showResult, while file opening and warnings go through AppNotifications.
 */
package app.git

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.uiId
import ge.devtool.app.ui.fonts.AppFonts
import java.awt.Desktop
import java.io.File
import kotlinx.coroutines.launch

/** The whole Git panel of [project]: its state, its files and what can be done with them, and the notices. */
@Composable
fun GitPanel(project: GitProject) {
    // This is keyed on project, so the load starts again when another project is shown.
    LaunchedEffect(project, block = LoadStateAction(project))
    val state by project.state.collectAsState()
    MaterialTheme(colorScheme = darkColorScheme()) {
        Column(Modifier.fillMaxSize().background(ConductorChromeTokens.bg0)) {
            // The state pane takes the weight, so the notices below keep their own height at the
            // bottom.
            Column(Modifier.weight(1f).fillMaxWidth()) {
                when (val current = state) {
                    RepoState.Unknown -> ReadingStatus.readingContent(this)
                    // A folder outside any repository and a missing Git both get the
                    // create-repository pane.
                    RepoState.NotARepo, RepoState.NoGit -> NotInGitPane(project)
                    is RepoState.Untrusted -> UntrustedPane(project, current)
                    is RepoState.Unreadable -> StatePane(GitStatusMessages.cantRead, current.reason)
                    is RepoState.Repo -> RepoPane(project, current)
                }
            }
            Notices()
        }
    }
}

/** A state's label with an optional explanation under it. */
@Composable
private fun StatePane(label: @Composable () -> Unit, detail: String?, content: @Composable ColumnScope.() -> Unit = {}) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Labels draw a tint dot and then their text, so they are placed in a row.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) { label() }
        detail?.let { Text(it, color = ConductorChromeTokens.textDim, fontSize = 12.sp) }
        content()
    }
}

/** A folder that is no repository: its name and an optional remote make a new one. */
@Composable
private fun NotInGitPane(project: GitProject) {
    // The name starts as the folder's name and the remote as empty; both are kept only while this
    // pane stays composed.
    var name by remember { mutableStateOf(project.dir.name) }
    var remote by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    StatePane(GitStatusMessages.notInGit, "This folder isn't a Git repository yet.") {
        PanelTextField(name, { name = it }, "Name", Modifier.uiId("git.create.name"))
        PanelTextField(remote, { remote = it }, "Remote URL (optional)", Modifier.uiId("git.create.remote"))
        // The button is enabled only for a non-blank name; the name is trimmed, but the remote is
        // passed as typed and is empty when not given.
        PillButton("Create repository", selected = true, enabled = name.isNotBlank()) {
            scope.launch { RestoreActions.showResult(CreateRepositoryCall(project, name.trim(), remote)()) }
        }
    }
}

/** A repository whose Git settings aren't trusted yet: nothing runs in it until it is. */
@Composable
private fun UntrustedPane(project: GitProject, state: RepoState.Untrusted) {
    // This resets to false each time the untrusted state changes, so the Trust button stays hidden
    // until the flag becomes true again.
    val askTrust = remember(state) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // TrustCheck gets the project and askTrust and runs again for each new state; the Trust button
    // shows only while askTrust is true.
    LaunchedEffect(state, block = TrustCheck(project, { it() }, askTrust))
    // A reported problem replaces the default explanation.
    StatePane(GitStatusMessages.notTrusted, state.problem ?: "Git runs here only once you trust ${state.root}.") {
        if (askTrust.value) {
            PillButton("Trust", selected = true, enabled = true) { scope.launch(block = TrustRepoAction(project)) }
        }
    }
}

/** A readable repository: its branch and sync buttons, then its files or the open file's screen. */
@Composable
private fun ColumnScope.RepoPane(project: GitProject, repo: RepoState.Repo) {
    val message by project.message.collectAsState()
    val scope = rememberCoroutineScope()
    val files = repo.status.files
    val prefix = repo.projectPrefix
    // The selection is created with the first files list and kept for each project; later lists
    // reach it through the refresh below.
    val selection = remember(project) { FileSelectionState(files) { MockMatcher.ruleResponses(it, prefix) } }
    // This runs again whenever the status gives a different files list.
    LaunchedEffect(files) { selection.refresh(files) }
    // The open file, the pending undo and the view are reset when the project changes.
    var open by remember(project) { mutableStateOf<GitFileChange?>(null) }
    var undoing by remember(project) { mutableStateOf<List<GitFileChange>?>(null) }
    var view by remember(project) { mutableStateOf(ChangeView.Changes) }

    // The open file closes once it is no longer changed (committed, undone, resolved).
    val shown = open?.let { o -> files.firstOrNull { it.path == o.path } }
    // Returning early shows only the file screen, without the bar, the list or the commit box.
    if (shown != null) {
        // The fresh status entry is passed instead of the saved one, so the screen follows its
        // current change kind, for example a file that becomes conflicted.
        FileScreen(project, shown, prefix) { open = null }
        return
    }
    Row(
        Modifier.fillMaxWidth().background(ConductorChromeTokens.bg1).padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BranchMenuScreen.BranchButton(project, repo)
        // The last list stays while the repository can't be read; this says why, until it reads again.
        repo.readError?.let {
            GitStatusMessages.cantRead()
            Text(it, color = ConductorChromeTokens.textDim, fontSize = 12.sp, modifier = Modifier.weight(1f, fill = false))
        }
        // This spacer pushes the busy message and the sync buttons to the end of the row.
        Spacer(Modifier.weight(1f))
        message?.let { Text(it, color = ConductorChromeTokens.textMuted, fontSize = 11.sp, modifier = Modifier.uiId("git.busy")) }
        // A non-null message means an operation is running; Update and Push stay disabled and the
        // commit box is told it is busy until the message clears.
        PillButton("Update", selected = false, enabled = message == null) {
            scope.launch { RestoreActions.showResult(PullCall(project)()) }
        }
        PillButton("Push", selected = false, enabled = message == null) {
            scope.launch { RestoreActions.showResult(PushCall(project)()) }
        }
    }
    Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf(ChangeView.Changes, ChangeView.Project).forEach { PillButton(it.name, selected = view == it, enabled = true) { view = it } }
    }
    HDivider()
    // The project view replaces the changes list and the commit box as well.
    if (view == ChangeView.Project) {
        ProjectView(repo)
        return
    }
    Column(Modifier.weight(1f).fillMaxWidth()) {
        // onOpen receives a path relative to the prefix and maps it back by stripping the prefix
        // from each status path; if nothing matches, openFile gets null and shows a warning.
        changesColumn(
            files,
            prefix,
            ChangeActions(
                item = selection,
                key = open?.path,
                onDiscard = { undoing = listOf(it) },
                onOpen = { rel -> openFile(project, files.firstOrNull { it.path.removePrefix(prefix) == rel }) },
                onSelect = { open = it },
            ),
            mockGroups = remember(repo) { MockGroupLoader.loadGroups(project.dir) },
        )
    }
    HDivider()
    // Only the files currently selected are committed.
    CommitBox(project, repo, files.filter { selection.isSelected(it.path) }, busy = message != null)
    // This is set by a row's discard action with that one file, and the dialog clears it when
    // dismissed.
    undoing?.let { UndoConfirmDialog(project, it) { undoing = null } }
}

/** The commit message, Amend and "Push after commit", and the button that commits the selected files. */
@Composable
private fun CommitBox(project: GitProject, repo: RepoState.Repo, selected: List<GitFileChange>, busy: Boolean) {
    // The message, amend and push-after settings survive recomposition and are reset only for
    // another project.
    val commitState = remember(project) { CommitMessageState() }
    var pushAfter by remember(project) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PanelTextField(commitState.message, { commitState.message = it }, "Commit message", Modifier.uiId("git.commit.message"))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ChromeCheckbox(commitState.amend, "Amend") { commitState.amend = !commitState.amend }
            Text("Amend", color = ConductorChromeTokens.textDim, fontSize = 12.sp)
            Spacer(Modifier.width(10.dp))
            ChromeCheckbox(pushAfter, "Push after commit") { pushAfter = !pushAfter }
            Text("Push after commit", color = ConductorChromeTokens.textDim, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            // The label and whether a commit is allowed both come from CommitLabels; a click
            // commits the selected paths and passes pushAfter on.
            PillButton(
                CommitLabels.commitLabel(repo, commitState.amend, selected.size),
                selected = true,
                enabled = CommitLabels.canCommit(busy, selected, repo.status.files, commitState, repo),
            ) { scope.launch { runCommit(project, selected.map { it.path }, commitState, pushAfter) } }
        }
    }
}

/** The app's items that have changed files, each in its file's status colour. */
@Composable
private fun ColumnScope.ProjectView(repo: RepoState.Repo) {
    // This is recomputed for each repository state, from its changes and the root folder's name.
    val decorations = remember(repo) { GitDecorations.fromChanges(repo, File(repo.root).name) }
    // The decorations are provided as localStatusColors and read back from it, so the list shows
    // exactly what children of this provider see.
    CompositionLocalProvider(localStatusColors provides decorations) {
        // Entries are sorted by key so the order stays the same from one repository state to the
        // next.
        val items = localStatusColors.current.byKey.entries.sortedBy { it.key }
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(12.dp)) {
            if (items.isEmpty()) Text("No flows, pipelines or chains have changed files.", color = ConductorChromeTokens.textFaint, fontSize = 11.5.sp)
            items.forEach { (key, kind) ->
                Row(Modifier.padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(key, color = statusColor(kind), fontSize = 12.5.sp, modifier = Modifier.weight(1f))
                    Text(kind.label, color = statusColor(kind), fontSize = 11.sp, fontFamily = AppFonts.mono)
                }
            }
        }
    }
}

/** Opens a changed file with the desktop's handler, or says that there is none. */
private fun openFile(project: GitProject, change: GitFileChange?) {
    // A null change, or a path that doesn't resolve to a file, gives a warning and stops here.
    val file = change?.let(project::resolveFile) ?: return AppNotifications.warn("There's no file to open.")
    // opens is true only where the desktop supports opening files.
    val target = OnDiskFile(file, Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
    if (!target.opens) return AppNotifications.warn("No app is set to open files here.", target.file.path)
    // Opening runs in RestoreActions.scope, and any failure becomes an error notice with the
    // exception's message.
    RestoreActions.scope.launch {
        runCatching { Desktop.getDesktop().open(target.file) }
            .onFailure { AppNotifications.error("Couldn't open ${target.file.name}", it.message) }
    }
}

/** The notices, newest last, each with its action and a way to dismiss it. */
@Composable
private fun Notices() {
    val notices by AppNotifications.notices.collectAsState()
    Column(Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Only the four most recent notices are drawn; older ones stay in the list but are not
        // shown.
        notices.takeLast(4).forEach { notice ->
            val tone = when (notice.kind) {
                NoticeKind.SUCCESS -> ConductorChromeTokens.pass
                NoticeKind.ERROR -> ConductorChromeTokens.fail
                NoticeKind.WARN -> ConductorChromeTokens.warn
                NoticeKind.INFO -> ConductorChromeTokens.info
            }
            Row(
                Modifier.fillMaxWidth().uiId("git.notice").background(ConductorChromeTokens.bg1, RoundedCornerShape(6.dp))
                    .border(1.dp, tone, RoundedCornerShape(6.dp)).padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(notice.message, color = ConductorChromeTokens.text, fontSize = 12.sp)
                    notice.detail?.let { Text(it, color = ConductorChromeTokens.textMuted, fontSize = 11.sp, fontFamily = AppFonts.mono) }
                }
                notice.action?.let { action ->
                    PillButton(action.label, selected = true, enabled = true) {
                        // The notice is removed first, and then its action runs.
                        AppNotifications.dismiss(notice)
                        action.run()
                    }
                }
                IconButton(ConductorIcons.Close, "Dismiss") { AppNotifications.dismiss(notice) }
            }
        }
    }
}

/** A one-line text field with a [hint] shown while it is empty. */
@Composable
internal fun PanelTextField(value: String, onValueChange: (String) -> Unit, hint: String, modifier: Modifier = Modifier) {
    BasicTextField(
        value, onValueChange,
        modifier.fillMaxWidth().background(ConductorChromeTokens.bg1, RoundedCornerShape(4.dp))
            .border(1.dp, ConductorChromeTokens.borderStrong, RoundedCornerShape(4.dp)).padding(8.dp),
        singleLine = true,
        textStyle = TextStyle(color = ConductorChromeTokens.text, fontSize = 12.5.sp),
        cursorBrush = SolidColor(ConductorChromeTokens.text),
        decorationBox = { field ->
            Box {
                // The hint is drawn before the field so the field's text and cursor sit on top of
                // it, and it shows only while the value is empty.
                if (value.isEmpty()) Text(hint, color = ConductorChromeTokens.textFaint, fontSize = 12.5.sp)
                field()
            }
        },
    )
}
