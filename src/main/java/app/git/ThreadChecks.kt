/*
 * Provides a check that fails fast when background work runs on the AWT event thread.
 */
package app.git

import java.awt.EventQueue

/** Guards for work that must not run on the UI thread. */
object ThreadChecks {

    /** Throws [IllegalStateException] when called on the AWT event dispatch thread. */
    fun requireBackground() {
        check(!EventQueue.isDispatchThread()) { "This must not run on the UI thread" }
    }
}
