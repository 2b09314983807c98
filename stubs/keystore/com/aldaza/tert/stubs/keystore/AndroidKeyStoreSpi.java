/*
 * Stand-in for the phone's "AndroidKeyStore" key store: key pairs kept in memory under their
 * alias, shared by every KeyStore instance in the process, each with a certificate carrying its
 * public key.
 */
package com.aldaza.tert.stubs.keystore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/** The key store; entries are added by AndroidKeyPairGenerator. */
final class AndroidKeyStoreSpi extends KeyStoreSpi {
    /** Every entry of the phone's key store, by alias. */
    static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES =
            Collections.synchronizedMap(new LinkedHashMap<>());

    /** Like the phone's, the store has no file or password: it is loaded with null. */
    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException {
        if (stream != null || password != null) {
            throw new IOException("AndroidKeyStore is loaded with null");
        }
    }

    /** The entry under the alias, or null when there is none; no protection is needed. */
    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
        return ENTRIES.get(alias);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
        return entry == null ? null : entry.getPrivateKey();
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
        return entry == null ? null : entry.getCertificateChain();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
        return entry == null ? null : entry.getCertificate();
    }

    /** A copy of the aliases, so entries can be deleted while walking through them. */
    @Override
    public Enumeration<String> engineAliases() {
        synchronized (ENTRIES) {
            return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
        }
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return ENTRIES.containsKey(alias);
    }

    /** Removing an alias that is not there does nothing. */
    @Override
    public void engineDeleteEntry(String alias) {
        ENTRIES.remove(alias);
    }

    @Override
    public int engineSize() {
        return ENTRIES.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return ENTRIES.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        // Android's key store gives each entry's creation date; this stub throws instead.
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        // Android's key store can import keys; here only generated pairs get in.
        throw new UnsupportedOperationException("keys come from the AndroidKeyStore generator");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException("keys come from the AndroidKeyStore generator");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        // Android's key store accepts trusted certificate entries; this stub throws.
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("AndroidKeyStore is not written to a stream");
    }
}
