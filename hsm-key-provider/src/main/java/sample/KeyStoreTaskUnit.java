/*
 * A thread that encrypts and then decrypts the same 1000 random bytes with AES/CBC/PKCS5Padding
 * through nCipherKM, again and again, using the key given at construction. It prints its toString
 * after each round and stops only when an exception ends run.
 */
package sample;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

class KeyStoreTaskUnit extends Thread {
    /**
     * Several threads can hold the same key object, while each thread builds its own Cipher
     * objects.
     */
    private SecretKey key;

    KeyStoreTaskUnit(SecretKey key) {
        this.key = key;
    }

    @Override
    public void run() {
        try {
            // There is one cipher per direction and per thread, because Cipher instances keep
            // state and are not thread-safe.
            Cipher c1 = Cipher.getInstance("AES/CBC/PKCS5Padding", "nCipherKM");
            Cipher c2 = Cipher.getInstance("AES/CBC/PKCS5Padding", "nCipherKM");
            SecureRandom random = SecureRandom.getInstance("RNG", "nCipherKM");

            byte[] plainText = new byte[1000];
            random.nextBytes(plainText);
            while (true) {

                // Encrypt plaintext with AES algorithm
                c1.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[c1.getBlockSize()]));
                byte[] cipherText = c1.doFinal(plainText);

                // Decrypt ciphertext with AES algorithm
                c2.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[c1.getBlockSize()]));
                c2.doFinal(cipherText);
                System.out.print(this + " ");
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
