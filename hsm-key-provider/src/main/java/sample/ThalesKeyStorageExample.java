/*
 * Generates an AES key with nCipherKM and stores it under the alias AESKey in an nCipherKM
 * keystore of type ncipher.sworld. The keystore is written to keystore.dat, reloaded from that
 * file, and the key is read back. The recovered key is then handed to 1000 KeyStoreTaskUnit
 * threads, which run AES encrypt and decrypt rounds with it at the same time.
 */
package sample;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class ThalesKeyStorageExample {

    private static final char[] CARDSET_PASSPHRASE = "CHANGE_ME".toCharArray();

    public static void main(String[] args)
            throws KeyStoreException,
            NoSuchProviderException,
            NoSuchAlgorithmException,
            CertificateException,
            IOException,
            UnrecoverableKeyException,
            NoSuchPaddingException,
            InvalidKeyException,
            IllegalBlockSizeException,
            BadPaddingException, InvalidAlgorithmParameterException {

            System.setProperty("protect", "cardset");
            KeyStore ks  = KeyStore.getInstance("ncipher.sworld", "nCipherKM");
            // A null stream creates an empty keystore instead of reading existing data.
            ks.load(null, CARDSET_PASSPHRASE);

            KeyGenerator kg = KeyGenerator.getInstance("AES", "nCipherKM");
            SecretKey k = kg.generateKey();
            // Secret-key entries carry no certificates, so the chain is null.
            ks.setKeyEntry("AESKey", k, CARDSET_PASSPHRASE, null);
            try (FileOutputStream out = new FileOutputStream("keystore.dat")) {
                ks.store(out, CARDSET_PASSPHRASE);
            }


    //         Part 2 - recall the key
            try (FileInputStream in = new FileInputStream("keystore.dat")) {
                // Loading replaces the in-memory entries with those just written, so the key read
                // below comes from the file.
                ks.load(in, CARDSET_PASSPHRASE);
            }
            k = (SecretKey) ks.getKey("AESKey", CARDSET_PASSPHRASE);


        // Every thread gets the same key object, and none of them is joined. main returns while
        // they keep running, and the JVM stays up because they are non-daemon threads.
        for (int i = 0; i < 1000; i++) {
            Thread currentThread = new KeyStoreTaskUnit(k);
            currentThread.start();
        }

    }
}
