/*
 * Declares a public enum of two view modes, with no fields or methods.
 */
package app.git;

public enum ChangeView {
    Project,
    Changes;
}
