/*
 * Holds raw key bytes, keeping the array it is given rather than a copy, and renders them as
 * base64.
 */
package crypto;

import android.util.Base64;

public final class KeyBytes {
    public final byte[] bytes;

    public KeyBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    /** The key in base64, without line breaks. */
    public String toBase64() {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
