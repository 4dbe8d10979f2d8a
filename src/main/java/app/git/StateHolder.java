package app.git;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.jvm.JvmField;

@StabilityInferred(
        parameters = 0
)
public final class StateHolder {

    /**
     * Volatile, so a state set on one thread is seen by readers on others. It is null until the
     * first setState.
     */
    private volatile Reverter state;
    @JvmField
    public static final int STABLE = 8;

    public final Reverter getState() {
        return this.state;
    }

    public final void setState(Reverter state) {
        this.state = state;
    }
}
