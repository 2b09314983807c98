/*
 * Stand-in for the phone's "AndroidOpenSSL" RSA/ECB/PKCS1Padding cipher: every call is handed on
 * to the JVM's own implementation (SunJCE), so it needs no Conscrypt.
 */
package com.aldaza.tert.stubs.keystore;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/** RSA/ECB/PKCS1Padding through SunJCE. */
final class OpenSslRsaCipher extends CipherSpi {
    private final Cipher delegate;

    OpenSslRsaCipher() {
        try {
            delegate = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Only ECB passes here, while Conscrypt's RSA cipher, which serves AndroidOpenSSL on a
        // phone, also accepts the mode name NONE, so a transformation such as
        // "RSA/NONE/PKCS1Padding" fails in this stub.
        if (!"ECB".equalsIgnoreCase(mode)) {
            throw new NoSuchAlgorithmException("only ECB: " + mode);
        }
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (!"PKCS1Padding".equalsIgnoreCase(padding)) {
            throw new NoSuchPaddingException("only PKCS1Padding: " + padding);
        }
    }

    @Override
    protected int engineGetBlockSize() {
        return delegate.getBlockSize();
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        return delegate.getOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV() {
        return delegate.getIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return delegate.getParameters();
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        delegate.init(opmode, key, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
            SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        delegate.init(opmode, key, params, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        delegate.init(opmode, key, params, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return delegate.update(input, inputOffset, inputLen);
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
            int outputOffset) throws ShortBufferException {
        return delegate.update(input, inputOffset, inputLen, output, outputOffset);
    }

    /** Cipher passes a null input when it finishes with nothing more to add. */
    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        return input == null ? delegate.doFinal() : delegate.doFinal(input, inputOffset, inputLen);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
            int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return input == null
                ? delegate.doFinal(output, outputOffset)
                : delegate.doFinal(input, inputOffset, inputLen, output, outputOffset);
    }
}
