package app.git

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds the commit message field and the amend toggle. */
@Stable
class CommitMessageState {
    var message by mutableStateOf("")
    var amend by mutableStateOf(false)

    /**
     * Resetting amend as well makes the next commit a plain one.
     */
    fun clear() {
        message = ""
        amend = false
    }
}
