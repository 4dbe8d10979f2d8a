/*
 * Keeps the window's notification list in a StateFlow; posts append to it and dismissals remove
 * from it.
 */
package ge.devtool.app.storage

import app.git.NoticeKind
import app.git.Notification
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The notifications the window shows, oldest first. Safe to post from any thread. */
object AppNotifications {

    private val _notices = MutableStateFlow<List<Notification>>(emptyList())

    val notices: StateFlow<List<Notification>> = _notices.asStateFlow()

    /**
     * update retries its transform until no other writer changed the list in between, so
     * concurrent posts aren't lost.
     */
    fun post(n: Notification) = _notices.update { it + n }

    /**
     * Removes the first equal notification; equality compares fields, and a NotificationAction
     * matches only itself.
     */
    fun dismiss(n: Notification) = _notices.update { it - n }

    fun success(message: String) = post(Notification(message, NoticeKind.SUCCESS))

    fun info(message: String) = post(Notification(message, NoticeKind.INFO))

    fun warn(message: String, detail: String? = null) = post(Notification(message, NoticeKind.WARN, detail))

    fun error(message: String, detail: String? = null) = post(Notification(message, NoticeKind.ERROR, detail))
}
