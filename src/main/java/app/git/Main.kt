/*
 * Resolves the folder, creates one GitProject and shows it in a Compose window that closes the
 * project before exiting.
 */
package app.git

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.io.File

/** Opens the Git panel on the folder given as the first argument, or on the working folder. */
fun main(args: Array<String>) {
    // normalize drops the "." segment, so the title shows the working folder's real name.
    val folder = File(args.firstOrNull() ?: ".").absoluteFile.normalize()
    val project = GitProject(folder)
    application {
        Window(
            onCloseRequest = {
                project.close()
                exitApplication()
            },
            title = "Git · ${folder.name}",
            state = rememberWindowState(width = 960.dp, height = 720.dp),
        ) {
            GitPanel(project)
        }
    }
}
