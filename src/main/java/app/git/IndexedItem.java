package app.git;

/**
 * Only these three types may implement it. index() may return null.
 */
public sealed interface IndexedItem permits IndexedHeader, IndexedLine, IndexedGap {
    Integer index();
}
