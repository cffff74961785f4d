/*
 * Part of the HSM STAND-INS in stubs/ (for the Luna, nCipher/Thales and Ingrian vendor JCE
 * libraries, which can't be had here): the services their providers share. Every operation is
 * real, done by the JDK's own providers on the key bytes; keys are kept in files of a folder that
 * stands in for the device (system property hsm.standin.dir, default ~/.hsm-standin).
 */
package hsm.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public final class StandInServices {

  private StandInServices() {
  }

  /** The folder standing in for one vendor's device. */
  public static File deviceDir(String vendor) {
    File dir = new File(System.getProperty("hsm.standin.dir",
        new File(System.getProperty("user.home"), ".hsm-standin").getPath()), vendor);
    dir.mkdirs();
    return dir;
  }

  /** A provider service whose implementation comes from the supplier. */
  public static Provider.Service service(Provider provider, String type, String algorithm,
      final Supplier<Object> implementation) {
    return new Provider.Service(provider, type, algorithm, StandInServices.class.getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return implementation.get();
      }
    };
  }

  public static String text(InputStream in) throws IOException {
    StringBuilder text = new StringBuilder();
    for (int c = in.read(); c != -1; c = in.read()) {
      text.append((char) c);
    }
    return text.toString().trim();
  }

  public static void write(OutputStream out, String text) throws IOException {
    out.write(text.getBytes(StandardCharsets.UTF_8));
    out.flush();
  }

  public static String encode(Key key) {
    // In this stub, key bytes leave the key store as algorithm-name-and-Base64 text in an ordinary
    // file, unlike an HSM provider, which keeps secret key material inside the device.
    return key.getAlgorithm() + ":" + Base64.getEncoder().encodeToString(key.getEncoded());
  }

  public static SecretKey decode(String text) {
    int colon = text.indexOf(':');
    return new SecretKeySpec(Base64.getDecoder().decode(text.substring(colon + 1)), text.substring(0, colon));
  }

  public static Properties read(File file) throws IOException {
    Properties properties = new Properties();
    if (file.exists()) {
      try (InputStream in = new FileInputStream(file)) {
        properties.load(in);
      }
    }
    return properties;
  }

  public static void store(File file, Properties properties) throws IOException {
    try (OutputStream out = new FileOutputStream(file)) {
      properties.store(out, null);
    }
  }

  /** Secret keys by alias; subclasses say where they live and what load and store streams carry. */
  public abstract static class SecretKeyStoreSpi extends KeyStoreSpi {
    protected final Map<String, SecretKey> keys = new LinkedHashMap<String, SecretKey>();

    /** Called after every change of an entry, for devices that keep keys as they are set. */
    protected void changed() throws IOException {
    }

    protected SecretKey toStoredKey(SecretKey key) {
      return key;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      return keys.get(alias);
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        throws KeyStoreException {
      // Only secret keys are accepted in this stub; a private key entry with its certificate
      // chain, which the KeyStore API allows, is refused with a KeyStoreException.
      if (!(key instanceof SecretKey)) {
        throw new KeyStoreException("Only secret keys are kept");
      }
      keys.put(alias, toStoredKey((SecretKey) key));
      try {
        changed();
      } catch (IOException e) {
        throw new KeyStoreException(e);
      }
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
      throw new KeyStoreException("Protected key bytes are not supported");
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
      keys.remove(alias);
      try {
        changed();
      } catch (IOException e) {
        throw new KeyStoreException(e);
      }
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(new ArrayList<String>(keys.keySet()));
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return keys.containsKey(alias);
    }

    @Override
    public int engineSize() {
      return keys.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return keys.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      // Returns the time of the call, because this stub keeps no date with an entry, whereas
      // KeyStore.getCreationDate is meant to give the date the entry was created.
      return keys.containsKey(alias) ? new Date() : null;
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
      throw new KeyStoreException("Certificates are not supported");
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }
  }

  /** The JDK's cipher for a fixed transformation, used with the bytes of the device's keys. */
  public static class CipherService extends CipherSpi {
    private final Cipher cipher;

    public CipherService(String transformation) {
      try {
        cipher = Cipher.getInstance(transformation, "SunJCE");
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }

    private static Key jdkKey(Key key) {
      // Any SecretKey other than a SecretKeySpec, such as a KMKey, is rebuilt from its exported
      // bytes so the SunJCE cipher can use it, whereas an HSM provider runs the operation on the
      // device without the key bytes leaving it.
      return (key instanceof SecretKey && !(key instanceof SecretKeySpec))
          ? new SecretKeySpec(key.getEncoded(), key.getAlgorithm()) : key;
    }

    /**
     * Requested mode and padding are accepted and ignored here, while the CipherSpi contract has
     * engineSetMode and engineSetPadding throw for a mode or padding they cannot use; the JDK
     * cipher keeps the transformation named at construction.
     */
    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    }

    @Override
    protected int engineGetBlockSize() {
      return cipher.getBlockSize();
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
      return cipher.getOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV() {
      return cipher.getIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
      return cipher.getParameters();
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      cipher.init(opmode, jdkKey(key), random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
      cipher.init(opmode, jdkKey(key), params, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
      cipher.init(opmode, jdkKey(key), params, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
      return cipher.update(input, inputOffset, inputLen);
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException {
      return cipher.update(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException {
      return cipher.doFinal(input, inputOffset, inputLen);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
      return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
    }
  }

  /** AES keys from the JDK's generator; subclasses may keep or wrap what they make. */
  public static class AesKeyGenerator extends KeyGeneratorSpi {
    protected int keySize = 128;
    protected SecureRandom random = new SecureRandom();

    @Override
    protected void engineInit(SecureRandom random) {
      this.random = random;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      throw new InvalidAlgorithmParameterException("Unsupported parameters " + params);
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      this.keySize = keySize;
      this.random = random == null ? new SecureRandom() : random;
    }

    @Override
    protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
        generator.init(keySize, random);
        return generator.generateKey();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static class RandomService extends SecureRandomSpi {
    private final SecureRandom random = new SecureRandom();

    @Override
    protected void engineSetSeed(byte[] seed) {
      random.setSeed(seed);
    }

    @Override
    protected void engineNextBytes(byte[] bytes) {
      random.nextBytes(bytes);
    }

    @Override
    protected byte[] engineGenerateSeed(int numBytes) {
      return random.generateSeed(numBytes);
    }
  }

  public static class RsaKeyPairGenerator extends KeyPairGeneratorSpi {
    private int keySize = 1024;
    private SecureRandom random = new SecureRandom();

    @Override
    public void initialize(int keySize, SecureRandom random) {
      this.keySize = keySize;
      this.random = random;
    }

    @Override
    public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(keySize, random);
        return generator.generateKeyPair();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static class RsaKeyFactory extends KeyFactorySpi {
    private final KeyFactory factory;

    public RsaKeyFactory() {
      try {
        factory = KeyFactory.getInstance("RSA", "SunRsaSign");
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
      return factory.generatePublic(keySpec);
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
      return factory.generatePrivate(keySpec);
    }

    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
      return factory.getKeySpec(key, keySpec);
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
      return factory.translateKey(key);
    }
  }
}
