package com.wellerix.keytrustee.hsm;

import com.ingrian.security.nae.CustomAttributes;
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAEParameterSpec;
import com.ingrian.security.nae.NAESecureRandom;
import com.ingrian.security.nae.NAESession;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Class to support Ingrian HSM for the KeyTrustee Server.
 *
 */
public class IngrianHelper extends HsmHelper {
  public static final String SCHEME_NAME = "NAE";
  private String username;

  /**
   * The password kept by the base class opens NAE sessions; the keystore holds the keys of this
   * user on the NAE server.
   */
  public IngrianHelper(String username, String password) throws IOException {
    super(new IngrianProvider(), password);
    this.username = username;
  }

  @Override
  public KeyStore getKeyStore() {
    return keyStore;
  }

  @Override
  public void getNextSecureRandomBytes( byte[] empty ) {
    // A new session and NAESecureRandom are opened on every call, not the one of
    // getHSMSecureRandom.
    NAESession useSession = NAESession.getSession( username, password.toCharArray() );
    NAESecureRandom naeRandom = new NAESecureRandom( useSession );
    naeRandom.nextBytes(empty);
  }

  protected void createKeyStore() throws NoSuchAlgorithmException, IOException, CertificateException {
  }

  @Override
  public void refreshDepositGroupRuntimeState() throws IOException {
  }

  @Override
  protected InputStream getKeyStoreInitializer() {
    // The keystore is loaded for this user.
    return new ByteArrayInputStream(username.getBytes(StandardCharsets.UTF_8));
  }

  @Override
  protected SecureRandom getSecureRandom() throws NoSuchAlgorithmException {
    return new NAESecureRandom(NAESession.getSession(username, password.toCharArray()));
  }

  @Override
  protected String getScheme() {
    return SCHEME_NAME;
  }

  @Override
  public Cipher getCipherInstance(String cipherType) throws NoSuchPaddingException, NoSuchAlgorithmException {
    return Cipher.getInstance(cipherType, provider);
  }

  @Override
  public SecretKey generateSecretKey(String keyName, int size, String algorithm)
          throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    // get base algorithm (TripleDES from TripleDES/CBC etc)
    String baseAlgorithm = getAlgorithm(algorithm);
    
    // Unlike the base class, the key is created under keyName within this session, so the name is
    // used here.
    NAESession useSession = NAESession.getSession( username, password.toCharArray() );
    NAEParameterSpec paramSpec = new NAEParameterSpec(keyName, false, true,
            true, size, new CustomAttributes(), useSession);
    KeyGenerator keyGenerator = KeyGenerator.getInstance( baseAlgorithm, provider );
    keyGenerator.init( paramSpec );
    SecretKey key = keyGenerator.generateKey();
    return key;
  }
}
