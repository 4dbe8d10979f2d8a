package app.git

/** The old and the new side of a row, kept together. */
internal class RowPair(
    val first: PicturePreview,
    val second: PicturePreview,
)
