package common;

import crypto.KeyBytes;
import crypto.KeyType;

import org.bouncycastle.math.ec.rfc7748.X25519;

/** A request (a command name and its arguments in T), or a key pair whose T is the public key. */
public final class Envelope {
    public final String command;
    public final Object T;

    public Envelope(String command, Object arguments) {
        this.command = command;
        this.T = arguments;
    }

    /** The Curve25519 key pair of the private key: T is its public key. */
    public Envelope(KeyBytes privateKey) {
        byte[] publicKey = new byte[KeyType.BINARY.b()];
        X25519.scalarMultBase(privateKey.bytes, 0, publicKey, 0);
        this.command = null;
        this.T = new KeyBytes(publicKey);
    }
}
