/*
 * Derives a public key from private key bytes by X25519 base-point multiplication, reading 32
 * bytes from offset 0 into a buffer of KeyType.BINARY length.
 */
package crypto;

import org.bouncycastle.math.ec.rfc7748.X25519;

/** The Curve25519 key pair of a private key. */
public final class KeyPair {
    public final KeyBytes publicKey;

    public KeyPair(KeyBytes privateKey) {
        byte[] publicKey = new byte[KeyType.BINARY.getLength()];
        X25519.scalarMultBase(privateKey.bytes, 0, publicKey, 0);
        this.publicKey = new KeyBytes(publicKey);
    }
}
