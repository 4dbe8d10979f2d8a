/*
 * Pairs two byte arrays and hands back the stored array references through getters, without
 * copying them.
 */
package app.git;

public final class BytePair {

    private final byte[] first;
    private final byte[] second;

    public BytePair(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }

    public final byte[] getFirst() {
        return this.first;
    }

    public final byte[] getSecond() {
        return this.second;
    }
}
