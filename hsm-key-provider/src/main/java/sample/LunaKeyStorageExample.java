/*
 * Generates an AES key through LunaProvider, stores it under the alias AESKey in a keystore of
 * type "Luna", writes the keystore to keystore.dat, then reloads that file and reads the key back.
 * The first load reads from a stream holding the text from getSlotString rather than from a file.
 * One passphrase array protects the loads, the key entry and the store.
 */
package sample;

import com.safenetinc.luna.provider.LunaProvider;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class LunaKeyStorageExample {

    private static final char[] CARDSET_PASSPHRASE = "CHANGE_ME".toCharArray();
    /**
     * Read only by getSlotString; it is static and not final, so setting it before main runs
     * selects a different slot string.
     */
    private static int slotNumber = 1;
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

        // Registers the provider for the whole JVM, although the KeyStore and KeyGenerator below
        // are each given their own new LunaProvider instance.
        Security.addProvider(new LunaProvider());
        System.setProperty("protect", "cardset");
        KeyStore ks  = KeyStore.getInstance("Luna", new LunaProvider());
        // For slotNumber 1 the load stream holds the text "slot:1", turned into bytes with the
        // platform default charset.
        ks.load(new ByteArrayInputStream(getSlotString().getBytes()), CARDSET_PASSPHRASE);

        KeyGenerator kg = KeyGenerator.getInstance("AES", new LunaProvider());
        SecretKey k = kg.generateKey();
        // A secret key has no certificate chain, so null is passed for it.
        ks.setKeyEntry("AESKey", k, CARDSET_PASSPHRASE, null);
        try (FileOutputStream out = new FileOutputStream("keystore.dat")) {
            ks.store(out, CARDSET_PASSPHRASE);
        }


//         Part 2 - recall the key
        try (FileInputStream in = new FileInputStream("keystore.dat")) {
            // Loading into the same KeyStore object replaces its in-memory entries with the ones
            // just written.
            ks.load(in, CARDSET_PASSPHRASE);
        }
        // The cast from Key holds because the entry under this alias was stored as a SecretKey.
        k = (SecretKey) ks.getKey("AESKey", CARDSET_PASSPHRASE);


    }

    public static String getSlotString() {
        return "slot:" + slotNumber;
    }
}
