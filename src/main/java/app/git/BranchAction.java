package app.git;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Declaration order fixes each constant's ordinal and the order of entries.
 */
enum BranchAction {

    Menu, Create, Trust, NewBranch;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries((Enum[]) values());
}
