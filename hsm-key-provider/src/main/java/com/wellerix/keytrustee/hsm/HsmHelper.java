package com.wellerix.keytrustee.hsm;

import com.wellerix.keytrustee.DepositGroupManager;
import com.wellerix.keytrustee.entity.Deposit;
import com.wellerix.keytrustee.entity.DepositGroup;
import com.wellerix.keytrustee.entity.DepositGroupAttribute;
import com.wellerix.keytrustee.entity.MetaBlob;
import com.wellerix.keytrustee.util.HSMKeyProviderConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class to provide common interface to the different HSM types
 * supported by the KeyTrustee Server.  
 *
 * To support different HSM types, extend this class and use its methods.
 *
 */
public abstract class HsmHelper {
  /**
   * The three names are matched case-insensitively against the configured HSM provider in
   * getHsmHelper.
   */
  public static String LUNA_HELPER = "Luna";
  public static String NCIPHER_HELPER = "nCipher";
  public static String INGRIAN_HELPER = "IngrianProvider";
  private static final Logger LOG = LoggerFactory.getLogger(HsmHelper.class);
  private DepositGroupManager depositGroupManager;
  private Map<String, String> attributes = new HashMap<String, String>();
  protected Provider provider;
  protected KeyStore keyStore;
  protected String password;
  protected MetaBlob metaBlob;
  protected SecureRandom secureRandom;

  // Factory for the helper matching the configured provider (case-insensitive)
  public static HsmHelper getHsmHelper(HSMKeyProviderConfiguration hsmkpConfig) 
          throws IOException 
  {
      // Any provider name other than the three constants yields null, so callers must handle a
      // null helper.
      String provider = hsmkpConfig.getHSMProvider();
      if (provider.equalsIgnoreCase(NCIPHER_HELPER)) { 
          return new nCipherHelper(hsmkpConfig);
      } else if (provider.equalsIgnoreCase(LUNA_HELPER)) {
         return new LunaHelper(hsmkpConfig);
      } else if (provider.equalsIgnoreCase(INGRIAN_HELPER)) {
         // Ingrian is built from the login username and password, not from the configuration
         // object or the HSM password.
         return new IngrianHelper(hsmkpConfig.getUsername(), hsmkpConfig.getPassword());
      } else  {
        return null;
      }
  }

  // Constructor for derived classes
  public HsmHelper(Provider provider, String password) throws IOException {
    this.provider = provider;
    this.password = password;

    // Dynamically add the passed provider to Java Security Provider List
    Security.insertProviderAt(this.provider, Security.getProviders().length);

    // Dynamically create the Keystore with a scheme associated with the
    // passed provider.
    try {
      // getScheme runs before the subclass constructor body, so it must not depend on subclass
      // fields.
      keyStore = KeyStore.getInstance(getScheme(), this.provider);
    } catch (KeyStoreException e) {
      LOG.error("Exception while trying to initialize HsmHelper", e);
      // Wrapped so the constructor only declares IOException.
      throw new IOException(e);
    }
    LOG.info("KeyStore created with schema {} for provider {}", getScheme(), this.provider);
  }

  /**
   * Attributes and blob are loaded from the deposit group first, because
   * refreshDepositGroupRuntimeState reads them through loadHSMHelperDepositGroupAttribute and
   * metaBlob.
   */
  public final void setDepositGroupManager(DepositGroupManager depositGroupManager)
          throws IOException {
    this.depositGroupManager = depositGroupManager; 
    // Update the DepositGroupManager-persisted state by reading from db
    // Update the helper state from the DepositGroupManager-persisted state
    updateDepositGroupManagerInfoFromDb();
    // Update the run-time HsmHelper state as necessary.
    // (This must come after update of helper state from db-persisted state.)
    refreshDepositGroupRuntimeState();
  }

  private void updateDepositGroupManagerInfoFromDb() throws IOException {
    DepositGroup depositGroup = depositGroupManager.getDepositGroup();
    // Get all the key/value attributes from the deposit group.
    List<DepositGroupAttribute> depositGroupAttributeList =
            depositGroup.getAttributes();
    // Entries are merged into the existing map. A repeated key keeps the last value, and keys
    // absent from the group are not removed.
    for(DepositGroupAttribute attribute : depositGroupAttributeList) {
      attributes.put(attribute.getKey(), attribute.getValue());
    }
    // Get the HSMKP blob from the deposit group.
    MetaBlob depositGroupBlob = depositGroup.getMetaBlob();
    // The HSMKP blob in the deposit group may be null.  This is expected.
    setMetaBlob(depositGroupBlob);
  }

  /**
   * Overridable hook; a null blob is accepted and simply stored.
   */
  protected void setMetaBlob(MetaBlob depositGroupBlob) throws IOException {
    this.metaBlob = depositGroupBlob;
  }

  public void setKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
          throws KeyStoreException {
    this.keyStore.setKeyEntry(alias, key, password, chain);
  }
  
  abstract public void refreshDepositGroupRuntimeState() throws IOException;

  abstract protected InputStream getKeyStoreInitializer();

  abstract protected SecureRandom getSecureRandom() throws NoSuchAlgorithmException, NoSuchProviderException;

  abstract protected String getScheme();

  public void loadKeyStore() throws CertificateException, NoSuchAlgorithmException,
          IOException {
    // The initializer stream may be null, but password must be non-null here.
    this.keyStore.load(getKeyStoreInitializer(), this.password.toCharArray());
    LOG.debug("KeyStore loaded");
  }

  /**
   * Subclasses call this first and add their own persistence.
   */
  public void storeKeyStore() throws CertificateException, NoSuchAlgorithmException,
          IOException {
    // no op
  }

  protected Provider getProvider() {
    return this.provider;
  }

  public KeyStore getKeyStore() {
    return this.keyStore;
  }

  /**
   * Always resolved from this helper's provider, not from the global provider list.
   */
  public Cipher getCipherInstance(String cipherType)
          throws NoSuchPaddingException, NoSuchAlgorithmException {
    return Cipher.getInstance(cipherType, provider);
  }

  // Get the SecureRandom from the HSMHelper
  public SecureRandom getHSMSecureRandom()
          throws NoSuchProviderException, NoSuchAlgorithmException {
    // Created on first use and reused for later calls.
    if (null == secureRandom) {
        secureRandom = getSecureRandom();
    }
    return secureRandom;
  }

  /**
   * Fills the whole caller-supplied array in place.
   */
  public void getNextSecureRandomBytes( byte[] empty )
          throws NoSuchProviderException, NoSuchAlgorithmException {
      // fill the buffer from the HSM SecureRandom
      getHSMSecureRandom().nextBytes( empty );
  }

  /**
   * The size is passed straight to KeyGenerator.init. For AES this is the key length in bits, e.g.
   * 256.
   */
  public SecretKey generateSecretKey(String keyName, int size,
                                     String algorithm)
          throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    // get base algorithm (TripleDES from TripleDES/CBC etc)
    String baseAlgorithm = getAlgorithm(algorithm);
    
    KeyGenerator keyGenerator = KeyGenerator.getInstance( baseAlgorithm, provider );
    keyGenerator.init( size );
    SecretKey key = keyGenerator.generateKey();
    return key;
  }

  /**
   * For example, "AES/CBC/NoPadding" gives "AES". A name without a slash is returned unchanged.
   */
  protected String getAlgorithm(String cipher) {
    int slash = cipher.indexOf('/');
    if( slash == -1 )
      return cipher;
    else
      return cipher.substring( 0, slash );
  }

  protected List<Deposit> getDeposits() {
    List<Deposit> depositList = new ArrayList<Deposit>();
    // Without a manager this returns a fresh empty list rather than null.
    if (null != this.depositGroupManager) {
      depositList = (List<Deposit>) this. depositGroupManager.getDepositGroup().getDeposits();
    }
    return depositList;
  }

  public void updateDepositGroupAttributes(List<DepositGroupAttribute> depositGroupAttributes)
          throws IOException {
    // Only the in-memory map changes; nothing is written to the database until
    // storeHSMHelperDepositGroupAttribute runs.
    if ((null != this.attributes) && (null != depositGroupAttributes)) {
      for(DepositGroupAttribute depositGroupAttribute : depositGroupAttributes) {
        LOG.info("Updating deposit group attribute [{}] to [{}].", depositGroupAttribute.getKey(),
                depositGroupAttribute.getValue());
        this.attributes.put(depositGroupAttribute.getKey(), depositGroupAttribute.getValue());
      }
    }
  }

  /**
   * Only the in-memory blob is replaced; nothing is persisted here.
   */
  public void updateDepositGroupMetaBlob(MetaBlob metaBlob) throws IOException {
    LOG.info("Updating deposit group metablob to [{}].", metaBlob.getName());
    this.metaBlob = metaBlob;
  }

  /**
   * Store an HSM helper-specific attribute in the deposit group.
   *
   * @param name the name of the attribute
   * @param value the value of the attribute
   * @param metaBlob (optional) deposit group metablob
   */
  protected void storeHSMHelperDepositGroupAttribute(String name, String value,
                                                     MetaBlob metaBlob) {
    // Without a manager the value is not even kept in memory.
    if (null != this.depositGroupManager) {
      if (this.attributes.containsKey(name)) {
        LOG.info("HSM helper attribute [{}] updated from old value [{}] to new value [{}].",
                name, this.attributes.get(name), value);
      }
      this.attributes.put(name, value);
      DepositGroup depositGroup = depositGroupManager.getDepositGroup();
      // The whole map is written, so earlier in-memory updates are persisted along with this one.
      depositGroup.setAttributes(this.attributes);
      // A null metaBlob leaves the group's stored blob as it is.
      if (null != metaBlob) {
        depositGroup.setMetaBlob(metaBlob);
      }
      depositGroupManager.dbOperationStore();
    } else {
      LOG.warn("HSM helper does not have access to deposit group manager. Attribute [{}] not stored.", name);
    }
  }

  /**
   * Load the value of an HSM helper-specific attribute from the deposit group.
   *
   * @param name name of the attribute
   * @return the value of the attribute or null, if no such attribute exists
   */
  protected String loadHSMHelperDepositGroupAttribute(String name) {
    String attributeValue = null;
    if(null != this.depositGroupManager) {
      // Read from the map loaded in setDepositGroupManager, not re-read from the database.
      attributeValue = attributes.get(name);
    } else {
      if (LOG.isWarnEnabled())
        LOG.warn("HSM helper does not have access to deposit group manager. "
                + "Attribute [" + name + "] is null.");
    }
    return attributeValue;
  }

  /**
   * Default no-ops below are overridden by nCipherHelper.
   */
  public void updateAttributesAfterHsmStore(Map<String, String> attributes)
          throws IOException {
    // Default implementation is a noop.
  }

  public void addToBlobFilenameSuffixMap(String hsmJCEKeyName, String filename_suffix) {
    // Default implementation is a noop.
  }
  public void saveKeyFile(MetaBlob metaBlob) throws IOException {
    // Default implementation is a noop.
  }
  public MetaBlob getMetaBlobForHsmKeyName(String hsmKeyName) throws IOException {
    // Default implementation returns null.
    return null;
  }
}
