/*
 * Stand-in for the phone's "AndroidKeyStore" and "AndroidOpenSSL" security providers, which the
 * Android framework installs before an app runs and which Robolectric lacks. The Robolectric runs
 * install it as a phone's framework would: AndroidKeyStore serves an in-memory key store and an
 * RSA key pair generator taking a KeyPairGeneratorSpec; AndroidOpenSSL serves the
 * "RSA/ECB/PKCS1Padding" cipher, handed on to the JVM's own (SunJCE).
 */
package com.aldaza.tert.stubs.keystore;

import java.security.Provider;
import java.security.Security;
import java.util.function.Supplier;

/** One of the two phone providers; install() puts both in place. */
public final class AndroidKeyStoreProvider extends Provider {
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String OPEN_SSL = "AndroidOpenSSL";

    private AndroidKeyStoreProvider(String name, String info) {
        super(name, "1.0", info);
    }

    /**
     * Replaces any providers named AndroidKeyStore or AndroidOpenSSL (maybe left by another
     * Robolectric sandbox) with fresh ones, and empties the key store, so the app starts as on a
     * freshly installed phone.
     */
    public static synchronized void install() {
        Security.removeProvider(KEY_STORE);
        Security.removeProvider(OPEN_SSL);
        AndroidKeyStoreSpi.ENTRIES.clear();

        AndroidKeyStoreProvider keyStore =
                new AndroidKeyStoreProvider(KEY_STORE, "In-memory key store of the phone");
        keyStore.serve("KeyStore", KEY_STORE, AndroidKeyStoreSpi.class, AndroidKeyStoreSpi::new);
        // Only RSA pairs are served here. Android's AndroidKeyStore provider also makes EC pairs
        // and secret keys.
        keyStore.serve("KeyPairGenerator", "RSA", AndroidKeyPairGenerator.class,
                AndroidKeyPairGenerator::new);
        Security.addProvider(keyStore);

        AndroidKeyStoreProvider openSsl =
                new AndroidKeyStoreProvider(OPEN_SSL, "RSA cipher of the phone");
        openSsl.serve("Cipher", "RSA/ECB/PKCS1Padding", OpenSslRsaCipher.class,
                OpenSslRsaCipher::new);
        Security.addProvider(openSsl);
    }

    /** Registers a service whose instances come straight from the given maker. */
    private void serve(String type, String algorithm, Class<?> impl, Supplier<Object> maker) {
        putService(new Service(this, type, algorithm, impl.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return maker.get();
            }
        });
    }
}
