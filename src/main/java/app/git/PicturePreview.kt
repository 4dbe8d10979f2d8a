package app.git

import androidx.compose.ui.graphics.ImageBitmap

/**
 * One side of a picture comparison: the decoded [bitmap] when there is one, its size line
 * ([detail]), and the [message] shown in place of a missing or undecodable picture.
 */
class PicturePreview(val bitmap: ImageBitmap?, val detail: String?, val message: String?)
