package app.git

/** One message shown in the window's notification area, with an optional [detail] and [action]. */
data class Notification(
    val message: String,
    val kind: NoticeKind,
    val detail: String? = null,
    val action: NotificationAction? = null,
)

/** How a [Notification] is styled. */
enum class NoticeKind { SUCCESS, ERROR, WARN, INFO }

/** A button on a [Notification]: [label] is its text, [run] what a click does. */
class NotificationAction(val label: String, val run: () -> Unit)
