/*
 * Keeps one static AtomicBoolean, which starts false and is shared with all callers through a
 * getter.
 */
package app.git;

import java.util.concurrent.atomic.AtomicBoolean;

public final class FlagHolder {
    private static final AtomicBoolean flag = new AtomicBoolean();

    public static final AtomicBoolean getFlag() {
        return flag;
    }
}
