/*
 * Keeps the config store as one encrypted file. getKey finds or creates the AES key under a fixed
 * alias in AndroidKeyStore, and save encrypts the store's JSON text with that key and swaps the
 * result in. Both methods lock the same instance, so two saves never share the temporary file.
 */
package storage;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

import kotlin.text.Charsets;

import org.json.JSONObject;

/**
 * The encrypted config store, configs.dat in the app's files dir: a 12-byte GCM IV followed by
 * the AES/GCM ciphertext of the store's JSON, with a key held in the AndroidKeyStore.
 */
public final class ConfigStore {
    private static final String KEY_ALIAS = "zento_configs";

    public final File file;

    public ConfigStore(Context context) {
        this.file = new File(context.getFilesDir(), "configs.dat");
    }

    /** The store's AES key, made in the key store on first use. */
    public synchronized Key getKey() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, NoSuchProviderException, InvalidAlgorithmParameterException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded before use, and it takes null rather than a stream.
        keyStore.load(null);
        // An existing key is reused, so data saved earlier stays readable; a new key could not
        // decrypt it.
        Key key = keyStore.getKey(KEY_ALIAS, null);
        if (key != null) {
            return key;
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Creates a GCM key without padding that can both encrypt and decrypt.
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /** Encrypts and writes the store through a temporary file, so a reader never sees half of it. */
    public synchronized void save(JSONObject store) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, NoSuchProviderException, InvalidAlgorithmParameterException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher makes a fresh one for each save, which getIV returns
        // below.
        cipher.init(Cipher.ENCRYPT_MODE, getKey());
        byte[] ciphertext = cipher.doFinal(store.toString().getBytes(Charsets.UTF_8));
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            // The IV is written first, so a reader takes the first 12 bytes as the IV and the rest
            // as the ciphertext with its GCM tag.
            out.write(cipher.getIV());
            out.write(ciphertext);
            // Syncing before the rename makes the new bytes durable before they replace the old
            // file.
            out.getFD().sync();
        }
        // If the rename fails, the old file stays in place and the temporary file is left behind.
        if (!temp.renameTo(file)) {
            throw new IOException("cannot replace " + file);
        }
    }
}
