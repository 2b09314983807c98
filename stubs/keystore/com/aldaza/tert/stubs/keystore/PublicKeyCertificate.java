/*
 * Stand-in for the self-signed certificate the phone's key store keeps with each generated key
 * pair: it only carries the pair's public key, which is all the app reads from it.
 */
package com.aldaza.tert.stubs.keystore;

import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

/** A certificate that carries a public key and has no encoded form. */
final class PublicKeyCertificate extends Certificate {
    private final PublicKey publicKey;

    PublicKeyCertificate(PublicKey publicKey) {
        super("PublicKeyOnly");
        this.publicKey = publicKey;
    }

    @Override
    public PublicKey getPublicKey() {
        return publicKey;
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        // The phone's X.509 certificate has DER bytes. Without them, equals matches only the same
        // object.
        throw new CertificateEncodingException("this certificate has no encoded form");
    }

    /** Self-signed: it verifies only against its own public key. */
    @Override
    public void verify(PublicKey key) throws SignatureException {
        if (!publicKey.equals(key)) {
            throw new SignatureException("not signed by this key");
        }
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws SignatureException {
        verify(key);
    }

    @Override
    public String toString() {
        return "Certificate for a " + publicKey.getAlgorithm() + " public key";
    }
}
