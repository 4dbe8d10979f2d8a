package app.git

/** The old and the new side of a row, kept together. */
private class RowPair(
    val oldLines: DiffLines,
    val newLines: DiffLines,
)
