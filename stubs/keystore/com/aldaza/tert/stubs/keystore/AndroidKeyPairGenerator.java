/*
 * Stand-in for the phone's "AndroidKeyStore" RSA key pair generator: it takes the alias from an
 * android.security.KeyPairGeneratorSpec, makes a pair with the JVM's own generator (SunRsaSign)
 * and keeps it in the key store under that alias.
 */
package com.aldaza.tert.stubs.keystore;

import android.security.KeyPairGeneratorSpec;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;

/** Generates RSA pairs into the key store. */
final class AndroidKeyPairGenerator extends KeyPairGeneratorSpi {
    /**
     * Smaller than the phone's 2048 bits: the app stores only a few digits under each key, and a
     * 2048-bit pair takes seconds to make here, for every unlock.
     */
    private static final int KEY_SIZE = 512;

    private String alias;
    private SecureRandom random;

    /** Like the phone's, it needs a KeyPairGeneratorSpec naming the alias. */
    @Override
    public void initialize(int keysize, SecureRandom random) {
        throw new InvalidParameterException("initialise with a KeyPairGeneratorSpec");
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyPairGeneratorSpec)) {
            throw new InvalidAlgorithmParameterException("needs a KeyPairGeneratorSpec");
        }
        // Only the alias is read. Android's generator also applies the spec's key size, subject,
        // serial number and validity dates, which this stub ignores.
        this.alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
        this.random = random;
    }

    /** Makes a pair and stores it under the alias, replacing any pair there. */
    @Override
    public KeyPair generateKeyPair() {
        if (alias == null) {
            throw new IllegalStateException("not initialised with a KeyPairGeneratorSpec");
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
            generator.initialize(KEY_SIZE, random);
            KeyPair pair = generator.generateKeyPair();
            Certificate[] chain = {new PublicKeyCertificate(pair.getPublic())};
            AndroidKeyStoreSpi.ENTRIES.put(
                    alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(), chain));
            return pair;
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }
}
