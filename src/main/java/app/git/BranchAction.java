/*
 * Declares a package-private enum of four branch action constants, with no fields or methods.
 */
package app.git;

enum BranchAction {

    Menu, Create, Trust, NewBranch;
}
