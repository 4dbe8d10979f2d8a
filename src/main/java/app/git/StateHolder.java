/*
 * Holds one Reverter in a volatile field, so a value written by one thread is visible to reads on
 * other threads.
 */
package app.git;

public final class StateHolder {

    private volatile Reverter state;

    public final Reverter getState() {
        return this.state;
    }

    public final void setState(Reverter state) {
        this.state = state;
    }
}
