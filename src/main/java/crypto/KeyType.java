/*
 * Gives the fixed key length in bytes, 32 for BINARY, which sizes derived keys.
 */
package crypto;

public enum KeyType {
    BINARY(32);

    private final int length;

    KeyType(int length) {
        this.length = length;
    }

    /** The key's length in bytes. */
    public int getLength() {
        return length;
    }
}
