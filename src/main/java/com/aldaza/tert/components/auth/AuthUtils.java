/*
 * Keeps auth values in the private "TERT_AUTH" preferences, under the names of PreferenceKey
 * values, and can encrypt a value with an RSA key pair held in the Android Keystore under an
 * alias. encryptString creates the pair on first use, encrypts with its public key and returns
 * Base64; decryptString reverses that with the private key, and both return null on failure. The
 * last-used time goes through this path, and "-1" is a plain reset marker. The keystore is loaded
 * once and cached in keyStore, which every keystore method reads.
 */
package com.aldaza.tert.components.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import com.aldaza.tert.components.commons.TertApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class AuthUtils {
    /**
     * Names used as Keystore aliases through name().
     */
    public enum Alias {
        PIN_AUTH,
        LOCK,
        LAST_USED
    }

    /**
     * Preference keys, stored by name() in TERT_AUTH.
     */
    public enum PreferenceKey {
        ENC_PIN,
        PIN_TOKEN,
        AUTH_TOKEN,
        LAST_USED,
        LOCK,
        BIOMETRIC_AUTH
    }

    /**
     * Cached after the first successful loadKeyStore; getKeys, deleteKey and createNewKey use it
     * without loading, so they rely on an earlier load.
     */
    private KeyStore keyStore;
    private String TAG = AuthUtils.class.getName();

    /**
     * A load failure is only printed and keyStore stays null; encryptString and decryptString try
     * loading again through loadKeyStore.
     */
    public AuthUtils() {
        try {
            loadKeyStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLastUsed(Context context, Date date) {
        // The time in milliseconds, as a decimal string, is encrypted under the LAST_USED key
        // before it is stored.
        String encryptedValue = encryptString(String.valueOf(date.getTime()), Alias.LAST_USED.name());
        saveData(context, PreferenceKey.LAST_USED, encryptedValue);
    }

    public void resetSleep(Context context) {
        // The "-1" marker is stored unencrypted; getLastUsed treats it like an absent value.
        saveData(context, PreferenceKey.LAST_USED, "-1");
    }

    public Date getLastUsed(Context context) {
        String data = getData(context, PreferenceKey.LAST_USED);
        // No stored value, or the reset marker, reads as the current time, so the app counts as
        // just used.
        if (data == null || data.equals("-1")) {
            return Calendar.getInstance().getTime();
        } else {
            String decrypted = decryptString(data, Alias.LAST_USED.name());
            // A value that no longer decrypts counts as long ago, so the app locks.
            return decrypted == null ? new Date(0) : new Date(Long.parseLong(decrypted));
        }
    }

    /**
     * Lists the aliases of the cached keystore; on KeyStoreException it logs and returns an
     * enumeration with no elements.
     */
    public Enumeration<String> getKeys() {
        try {
            return keyStore.aliases();
        } catch (KeyStoreException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Return an empty enumeration as fallback value
        return new Enumeration<String>() {
            @Override
            public boolean hasMoreElements() {
                return false;
            }

            @Override
            public String nextElement() {
                return null;
            }
        };
    }

    public void deleteKey(String alias) {
        try {
            keyStore.deleteEntry(alias);
        } catch (KeyStoreException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public String encryptString(String initialText, String encryptionAlias) {
        try {
            loadKeyStore();

            // The entry is read again after createNewKey, because createNewKey returns the key
            // pair, not the keystore entry.
            if (getPrivateKeyEntry(encryptionAlias) == null) {
                createNewKey(encryptionAlias);
            }

            KeyStore.PrivateKeyEntry privateKeyEntry = getPrivateKeyEntry(encryptionAlias);

            // RSA with PKCS#1 padding encrypts a single block, so the UTF-8 text must stay shorter
            // than the key size in bytes minus 11.
            Cipher input = Cipher.getInstance(
                    "RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            input.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, input);
            cipherOutputStream.write(initialText.getBytes("UTF-8"));
            // Closing runs the cipher's final step, which writes the ciphertext into outputStream;
            // reading the buffer before close would give no bytes.
            cipherOutputStream.close();
            return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to encrypt: " + encryptionAlias, e);
        }
        return null;
    }

    /**
     * Returns null when the alias has no entry, or when decoding or decryption fails.
     */
    public String decryptString(String encryptedData, String alias) {
        try {
            loadKeyStore();
            KeyStore.PrivateKeyEntry privateKeyEntry = getPrivateKeyEntry(alias);

            if (privateKeyEntry == null) {
                return null;
            }

            PrivateKey key = privateKeyEntry.getPrivateKey();

            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            output.init(Cipher.DECRYPT_MODE, key);

            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(Base64.decode(encryptedData, Base64.DEFAULT)), output);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            // Reads the plaintext one byte at a time until the end of the stream, then copies the
            // boxed list into an array for UTF-8 decoding.
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte)nextByte);
            }

            byte[] bytes = new byte[values.size()];
            for(int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i).byteValue();
            }

            return new String(bytes, 0, bytes.length, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to encrypt: " + alias);
        }

        return null;
    }

    private KeyStore.PrivateKeyEntry getPrivateKeyEntry(String alias) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException {
        // getEntry gives null for an unknown alias, and encryptString and decryptString read that
        // as "no key yet".
        return (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
    }

    /**
     * Returns the new pair, or null when the alias already exists or generation fails; the
     * self-signed certificate is valid from now for one year, with serial number 1.
     */
    public KeyPair createNewKey(String encryptionAlias) {
        try {
            if (!keyStore.containsAlias(encryptionAlias)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 1);

                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(TertApp.instance)
                        .setAlias(encryptionAlias)
                        .setSubject(new X500Principal("CN=Calc, O=Tert"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();

                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                generator.initialize(spec);

                return generator.generateKeyPair();
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * Loads the Android Keystore at most once per instance; load(null) is used because this
     * provider reads no input stream.
     */
    public void loadKeyStore() throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
        if (this.keyStore != null) {
            return;
        }

        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
    }

    /**
     * apply writes to disk in the background, but a getData right after it already sees the new
     * value.
     */
    public void saveData (Context context, PreferenceKey key, String data) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("TERT_AUTH", android.content.Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(key.name(), data).apply();
    }

    public String getData (Context context, PreferenceKey key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("TERT_AUTH", android.content.Context.MODE_PRIVATE);
        return sharedPreferences.getString(key.name(), null);
    }

    public void truncateData (Context context, PreferenceKey key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("TERT_AUTH", android.content.Context.MODE_PRIVATE);
        sharedPreferences.edit().remove(key.name()).apply();
    }

    /**
     * Removes every key in TERT_AUTH; Keystore entries stay in place.
     */
    public void truncateAll(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("TERT_AUTH", android.content.Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();
    }
}
