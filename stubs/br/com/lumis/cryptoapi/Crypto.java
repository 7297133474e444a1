/*
 * Stand-in for the crypto library that the app is built with, which no registry serves. It
 * encrypts for real with AES/CTR under a key of its own: a file starts with a marker and the IV.
 */
package br.com.lumis.cryptoapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

    private static final byte[] MARKER = "CRYPTO01".getBytes(StandardCharsets.US_ASCII);

    private static final int IV_SIZE = 16;

    private static final SecretKeySpec KEY = new SecretKeySpec("stand-in key 128".getBytes(StandardCharsets.US_ASCII), "AES");

    public boolean isEncrypted(File file) throws IOException {
        try (InputStream inputStream = new FileInputStream(file)) {
            return Arrays.equals(inputStream.readNBytes(MARKER.length), MARKER);
        }
    }

    /**
     * Encrypts a file, or every file below a folder, in place. Encrypted files are left as they are.
     */
    public void encryptFolder(File file) throws IOException {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                encryptFolder(child);
            }
        } else if (!isEncrypted(file)) {
            byte[] iv = new byte[IV_SIZE];
            new SecureRandom().nextBytes(iv);
            File encryptedFile = new File(file.getPath() + ".encrypting");
            try (InputStream inputStream = new FileInputStream(file);
                 OutputStream outputStream = new FileOutputStream(encryptedFile)) {
                outputStream.write(MARKER);
                outputStream.write(iv);
                try (OutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher(Cipher.ENCRYPT_MODE, iv))) {
                    inputStream.transferTo(cipherOutputStream);
                }
            }
            Files.move(encryptedFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Reads the marker and the IV from the stream, and gives the cipher for what follows.
     */
    Cipher decryptCipher(InputStream inputStream) throws IOException {
        byte[] header = inputStream.readNBytes(MARKER.length + IV_SIZE);
        return cipher(Cipher.DECRYPT_MODE, Arrays.copyOfRange(header, MARKER.length, header.length));
    }

    private static Cipher cipher(int mode, byte[] iv) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, KEY, new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
