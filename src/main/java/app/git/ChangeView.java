package app.git;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Declaration order fixes each constant's ordinal and entries order.
 */
public enum ChangeView {
    Project,
    Changes;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries((Enum[]) values());
}
