/*
 * Stand-in for the crypto library's decrypting stream (see Crypto.java): it reads what
 * Crypto.encryptFolder wrote and gives the plain bytes.
 */
package br.com.lumis.cryptoapi;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.CipherInputStream;

public class DecryptInputStream extends FilterInputStream {

    public DecryptInputStream(InputStream inputStream, Crypto crypto) throws IOException {
        super(new CipherInputStream(inputStream, crypto.decryptCipher(inputStream)));
    }
}
