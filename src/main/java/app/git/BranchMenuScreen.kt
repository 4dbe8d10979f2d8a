package app.git

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.uiId
import ge.devtool.app.ui.fonts.AppFonts
import kotlinx.coroutines.launch

/** The branch menu and the small pieces its entries are drawn with. */
object BranchMenuScreen {

    /** A small filled dot in [color], placed before a label. */
    @Composable
    fun renderTint(color: Color) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
    }

    /**
     * A row that lays out [content] in line, tinted when [checked]. It reacts to clicks only when
     * [onClick] is given.
     */
    @Composable
    fun renderToggle(modifier: Modifier, checked: Boolean, onClick: (() -> Unit)?, content: @Composable () -> Unit) {
        // Clickable comes after clip so the ripple stays in the rounded shape, and before padding
        // so the whole row is tappable.
        Row(
            modifier
                .clip(RoundedCornerShape(4.dp))
                .background(if (checked) ConductorChromeTokens.PillBg.indigo else Color.Transparent)
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            content()
        }
    }

    /**
     * The branch with its upstream and how far apart they are. A click opens the menu of local and
     * remote branches, which switches to the one clicked or creates a new one.
     */
    @Composable
    fun BranchButton(project: GitProject, repo: RepoState.Repo) {
        var action by remember(project) { mutableStateOf<BranchAction?>(null) }
        var name by remember(project) { mutableStateOf("") }
        val scope = rememberCoroutineScope()
        val status = repo.status
        val run = { call: suspend () -> SyncResult ->
            action = null
            scope.launch { RestoreActions.showResult(call()) }
        }
        Box {
            renderToggle(Modifier.uiId("git.branch"), action != null, { action = BranchAction.Menu }) {
                renderTint(if (repo.merging) ConductorChromeTokens.warn else ConductorChromeTokens.pass)
                Text(status.branch ?: "(detached)", color = ConductorChromeTokens.text, fontSize = 13.sp)
                status.upstream?.let {
                    Text("$it ↑${status.ahead} ↓${status.behind}", color = ConductorChromeTokens.textMuted, fontSize = 11.sp, fontFamily = AppFonts.mono)
                }
            }
            DropdownMenu(expanded = action != null, onDismissRequest = { action = null }) {
                // Local branches first, then the remote ones.
                repo.branches.sortedBy { it.isRemote }.forEach { branch ->
                    DropdownMenuItem(
                        text = {
                            val current = !branch.isRemote && branch.name == status.branch
                            Text(branch.name, color = if (branch.isRemote || current) ConductorChromeTokens.textMuted else ConductorChromeTokens.text, fontSize = 12.5.sp)
                        },
                        onClick = { run(SwitchBranchCall(project, branch)) },
                        enabled = branch.isRemote || branch.name != status.branch,
                    )
                }
                HDivider()
                if (action == BranchAction.NewBranch) {
                    Column(Modifier.width(260.dp).padding(8.dp)) {
                        PanelTextField(name, { name = it }, "New branch name", Modifier.uiId("git.branch.name"))
                        PillButton("Create branch", selected = true, enabled = name.isNotBlank(), Modifier.padding(top = 6.dp)) {
                            run(CreateBranchCall(project, name))
                            name = ""
                        }
                    }
                } else {
                    DropdownMenuItem(text = { Text("New branch…", fontSize = 12.5.sp) }, onClick = { action = BranchAction.NewBranch })
                }
            }
        }
    }
}
