/*
 * Declares a public enum of five diff kinds, with no fields or methods.
 */
package app.git;

public enum DiffKind {
    Same,
    Removed,
    Added,
    Changed,
    Empty;
}
