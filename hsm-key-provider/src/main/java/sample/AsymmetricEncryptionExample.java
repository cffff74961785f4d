/*
 * Runs an RSA round trip once for each padding scheme. The nCipherKM provider makes a key pair,
 * draws 64 random bytes from its RNG, encrypts them with the public key and decrypts the result
 * with the private key. Before that round trip, the public key is exported in X.509 encoding and
 * rebuilt by the first other registered provider that offers an RSA KeyFactory, and that provider
 * encrypts the same plaintext. Failures on this side path are printed and do not stop the round
 * trip. getProvider chooses that other provider from the registered list.
 */
package sample;

import com.ncipher.provider.km.nCipherKM;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AsymmetricEncryptionExample {

    public static void main(String[] args) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException {

        // Each entry is appended to "RSA/ECB/" to form the transformation, for example
        // "RSA/ECB/PKCS1Padding", and each performEncryptDecrypt call uses it for every cipher it
        // creates.
        String [] paddingTypes = { "OAEPWithSHA1AndMGF1Padding", "PKCS1Padding"};

        for (int pt = 0; pt < paddingTypes.length; pt++) {
            performEncryptDecrypt( paddingTypes[pt]);
        }
    }

    private static void performEncryptDecrypt(String paddingType) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {

        // A fresh key pair and plaintext are made on every call, so the two padding runs share no
        // key material.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "nCipherKM");
        KeyPair kp = kpg.generateKeyPair();

        SecureRandom r = SecureRandom.getInstance("RNG", "nCipherKM");
        byte[] plainText = new byte[64];
        r.nextBytes(plainText);
        Cipher nCipherEncCipher = Cipher.getInstance("RSA/ECB/"+paddingType, "nCipherKM");
        // This cipher is initialised with the public key now but is only used after the
        // third-party attempt below.
        nCipherEncCipher.init(Cipher.ENCRYPT_MODE, kp.getPublic());

        // Encrypt with a third party provider using the exported nCipherKM public key
        try {

            KeyFactory kf = KeyFactory.getInstance("RSA", "nCipherKM");
            // The X.509 encoding does not depend on the provider, which lets a different
            // provider's KeyFactory rebuild an equivalent public key from it.
            X509EncodedKeySpec publicEncoding =
                    kf.getKeySpec(kp.getPublic(), X509EncodedKeySpec.class);

            // Security.getProviders takes a "Service.Algorithm" filter, so this matches any
            // registered provider with an RSA KeyFactory.
            Provider RSAKeyFactoryProvider = getProvider("KeyFactory.RSA");
            KeyFactory thirdPartyKF = KeyFactory.getInstance ("RSA", RSAKeyFactoryProvider);
            PublicKey thirdPartyK = thirdPartyKF.generatePublic(publicEncoding);

            Provider RSACipherProvider = getProvider("Cipher.RSA");
            // The same transformation string is used on the other provider, so both sides apply
            // the same padding.
            Cipher thirdPartyEncCipher = Cipher.getInstance("RSA/ECB/"+paddingType, RSACipherProvider);
            thirdPartyEncCipher.init(Cipher.ENCRYPT_MODE, thirdPartyK);


            System.out.println("Encrypting with " + thirdPartyEncCipher.getProvider().getName() + ": " + thirdPartyEncCipher.getAlgorithm());
            // This encryption only shows that the other provider accepts the exported key; the
            // ciphertext is not used afterwards.
            thirdPartyEncCipher.doFinal(plainText);
        }
        catch (InvalidKeySpecException e) {
            // Raised when getKeySpec or generatePublic cannot handle the X.509 encoding.
            System.out.println("Problem with key encoding for RSA/ECB/"+paddingType);
        }
        catch (InvalidKeyException e) {
            // Raised when init on the other provider rejects the rebuilt key.
            System.out.println("Problem with key encoding for RSA/ECB/"+paddingType);
        }
        catch (GeneralSecurityException e) {
            // This handler sits last because it is the supertype; it also receives the
            // NoSuchProviderException from getProvider and any missing-algorithm or
            // missing-padding error on the other provider.
            System.out.println("No third party provider available for mechanism RSA/ECB/"+paddingType);
        }


        System.out.println("Encrypting with nCipherKM: " + nCipherEncCipher.getAlgorithm());
        byte[] cipherText = nCipherEncCipher.doFinal(plainText);

        Cipher decCipher = Cipher.getInstance("RSA/ECB/"+paddingType, "nCipherKM");
        decCipher.init(Cipher.DECRYPT_MODE, kp.getPrivate());
        // Decrypting with the private key of the same pair completes the round trip, and any
        // BadPaddingException propagates out of main.
        decCipher.doFinal(cipherText);
    }

    /* Find the provider for a given mechanism.
     * Throw NoSuchProviderException if no provider found other than nCipherKM.
     * NB this code finds the first provider other than nCipherKM. If multiple
     * providers with other than nCipherKM supply the mechanism, it is not
     * guaranteed which will be found first in this search.
     */
    private static Provider getProvider(String mechanism) throws NoSuchProviderException {
        Provider[] providers = Security.getProviders(mechanism);
        for (int i = 0; i < providers.length; i++) {
            // The instanceof test excludes the nCipherKM provider class and its subclasses, so any
            // provider returned is a different implementation from the one that holds the key
            // pair.
            if (!(providers[i] instanceof nCipherKM))
                return providers[i];
        }
        // Reaching this line means every matching provider was nCipherKM; performEncryptDecrypt's
        // GeneralSecurityException handler prints the message.
        throw new NoSuchProviderException("No third party provider available for " + mechanism);
    }



}
