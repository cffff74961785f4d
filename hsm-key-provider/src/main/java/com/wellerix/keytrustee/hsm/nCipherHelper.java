package com.wellerix.keytrustee.hsm;

import com.wellerix.keytrustee.entity.MetaBlob;
import com.wellerix.keytrustee.util.HSMKeyProviderConfiguration;
import com.ncipher.provider.km.KMKey;
import com.ncipher.provider.km.nCipherKM;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to support Thales nCipher HSM for the KeyTrustee Server.
 *
 */
public class nCipherHelper extends HsmHelper {
  // nCipher-specific constants
  public static final String SCHEME_NAME = "ncipher.sworld";
  /**
   * Local blob files are named this prefix plus a keystore id or a key ident, inside
   * kmDataLocalDir.
   */
  public static final String THALES_BLOB_PREFIX = "key_jcecsp_";
  /**
   * Attribute key under which updateAttributesAfterHsmStore records a key's blob filename suffix.
   */
  public static final String THALES_BLOB_FILENAME_SUFFIX_KEY = "THALES_BLOB_FILENAME";
  public static final String THALES_BLOB_DATA_ATTRIBUTE_KEY = "THALES_BLOB_DATA";
  public static final String THALES_KEYSTORE_ID_ATTRIBUTE_KEY = "THALES_KEYSTORE_ID";
  private static final Logger LOG = LoggerFactory.getLogger(nCipherHelper.class);
  private String keyStoreId;
  /**
   * Set by verifyKeyStoreIdAndWriteLocalData when a loaded id is adopted. It causes storeKeyStore
   * to persist the id and blob.
   */
  private boolean dirtyKeyStoreId = false;
  private String kmDataLocalDir;
  /**
   * JCE alias to key ident, held in memory only.
   */
  Map<String, String> jceAliasToBlobFilenameSuffixMap = new HashMap<String, String>();
  Map<String, byte[]> blobFilenameSuffixToBlobMap = new HashMap<String, byte[]>();

  /* Public constructor taking the provider configuration */
  public nCipherHelper(HSMKeyProviderConfiguration hsmkpConfig) throws IOException {
    this(hsmkpConfig.getHSMPassword(), hsmkpConfig.getThalesDataDir());
  }

  // package local constructor
  nCipherHelper(String password, String thalesDataDir) throws IOException {
    super(new nCipherKM(), password);
    // A null id makes the first loadKeyStore pass a null stream and adopt whatever id the store
    // then yields.
    this.keyStoreId=null;
    this.kmDataLocalDir = thalesDataDir;
  }

  @Override
  public final void setKeyEntry(String hsmKeyName, Key key, char[] password, Certificate[] chain) 
          throws KeyStoreException {
    // Set the KeyStore entry after conversion to an HSM key from a non-HSM key.
    super.setKeyEntry(hsmKeyName, key, password, chain);
    // Now get the HSM key.
    String filename_suffix = null;
    try {
      // Reads back the entry just set, using the same password. The cast assumes the keystore
      // returns this provider's KMKey.
      Key hsmKey = super.getKeyStore().getKey(hsmKeyName, password);
      // Pull the file suffix from the HSM key.
      filename_suffix = ((KMKey)hsmKey).getKey().getIdent();
      // Remember the blob filename suffix for this key name.
      jceAliasToBlobFilenameSuffixMap.put(hsmKeyName, filename_suffix);
    } catch (NoSuchAlgorithmException|UnrecoverableKeyException e) {
      // Checked lookup failures are reported as KeyStoreException to match the overridden
      // signature.
      throw new KeyStoreException(e);
    }
  }

  public String getBlobFilenameSuffixFromHSMKeyName(String hsmJCEKeyName) {
    return jceAliasToBlobFilenameSuffixMap.get(hsmJCEKeyName);
  }

  @Override
  public void addToBlobFilenameSuffixMap(String hsmJCEKeyName, String filename_suffix) {
    // The first mapping wins. Null names and existing names are only logged, whereas setKeyEntry
    // always overwrites.
    if((null != hsmJCEKeyName) && (!jceAliasToBlobFilenameSuffixMap.containsKey(hsmJCEKeyName))) {
      jceAliasToBlobFilenameSuffixMap.put(hsmJCEKeyName, filename_suffix);
    } else {
      LOG.warn("Attempt to add mapping from HSM JCE Key Name [" + hsmJCEKeyName + "] " +
              "to filename suffix [" + filename_suffix + "] failed. Mapping already exists to [" +
              jceAliasToBlobFilenameSuffixMap.get(hsmJCEKeyName) + "].");
    }
  }

  @Override
  public void refreshDepositGroupRuntimeState() throws IOException {
    // Attempt to retrieve the keystore id associated with the current database group.
    keyStoreId = super.loadHSMHelperDepositGroupAttribute(THALES_KEYSTORE_ID_ATTRIBUTE_KEY);
    MetaBlob depositGroupBlob = super.metaBlob;
    // Nothing is restored unless both the blob and the id exist and the blob is named after the
    // id.
    if( (null != depositGroupBlob) && (null != keyStoreId) ) {
      // If the keystore id exists in the database, then the keystore blob file must exist
      // in the file system, otherwise create it.
      if( keyStoreId.equals(depositGroupBlob.getName()) ) {
        String blobFileLocation = getBlobFileLocationForSuffix(keyStoreId);
        File keyStoreBlobFile = new File(blobFileLocation);
        // The local file is recreated from the database copy. An existing file is never
        // overwritten, even if its contents differ.
        if (! keyStoreBlobFile.exists()) {
          LOG.info("KeyStore Blob File [{}] does not exist. Creating.", blobFileLocation);
          putBlobBytesToFile(depositGroupBlob.getBlob(), blobFileLocation);
        }
      } else {
        LOG.error("Passed metablob name [{}] does not equal keystore id [{}].",
                depositGroupBlob.getName(), this.keyStoreId);
      }
    }
  }

  @Override
  public void saveKeyFile(MetaBlob metaBlob) throws IOException {
    super.saveKeyFile(metaBlob);
    String blobFileLocation = getBlobFileLocationForSuffix(metaBlob.getName());
    File keyStoreBlobFile = new File(blobFileLocation);
    // An existing file is kept as is.
    if (! keyStoreBlobFile.exists()) {
      LOG.info("KeyStore Blob File [{}] does not exist. Creating.", blobFileLocation);
      putBlobBytesToFile(metaBlob.getBlob(), blobFileLocation);
    }
  }

  @Override
  public void updateAttributesAfterHsmStore(Map<String, String> attributes)
          throws IOException {
    // The caller's map is changed in place. The suffix is null when the alias was never mapped.
    if (attributes.containsKey("hsm.key.name")) {
      String hsmJCEkeyName = attributes.get("hsm.key.name");
      String fileNameSuffix = jceAliasToBlobFilenameSuffixMap.get(hsmJCEkeyName);
      attributes.put(THALES_BLOB_FILENAME_SUFFIX_KEY, fileNameSuffix);
    }
  }

  @Override
  public MetaBlob getMetaBlobForHsmKeyName(String hsmKeyName)
          throws IOException {
    // Get the filename suffix from the HSM JCE key name.
    String fileNameSuffix = jceAliasToBlobFilenameSuffixMap.get(hsmKeyName);
    // Get the file from the directory.
    String blobLocation = getBlobFileLocationForSuffix(fileNameSuffix);
    // Get the byte array from the file.
    byte[] blob = getBlobBytesFromFile(blobLocation);
    // Construct a meta blob.
    MetaBlob metaBlob = new MetaBlob(fileNameSuffix, blob);
    return metaBlob;
  }

  @Override
  public void loadKeyStore() throws CertificateException,
          NoSuchAlgorithmException, IOException
  {
    // The store step verifies the loaded id. On a first load with no id, it adopts and persists
    // the id.
    super.loadKeyStore();
    // This will cause the keyStoreId to be set if it is null.
    storeKeyStore();
  }

  @Override
  public void storeKeyStore() throws CertificateException,
          NoSuchAlgorithmException, IOException
  {
    super.storeKeyStore();
    // Must run before the flag check, since it is what sets keyStoreId and dirtyKeyStoreId.
    verifyKeyStoreIdAndWriteLocalData();
    // Only store the keyStoreId when it has been newly set.
    if(this.dirtyKeyStoreId) {
      String keyStoreBlobName = this.keyStoreId;
      String keyStoreFileLocation = getBlobFileLocationForSuffix(this.keyStoreId);
      // The blob is read from the local file the provider keeps for this keystore id.
      byte[] keyStoreBlob = getBlobBytesFromFile(keyStoreFileLocation);
      if (null == keyStoreBlob) {
        throw new IOException("Could not retrieve Thales blob data [" +
                keyStoreFileLocation + "]");
      }
      // The new blob becomes this.metaBlob, which is then passed on so the id and blob are stored
      // together.
      setMetaBlob(new MetaBlob(keyStoreBlobName, keyStoreBlob));
      // Store the keystore id together with the keystore blob.
      super.storeHSMHelperDepositGroupAttribute(
              THALES_KEYSTORE_ID_ATTRIBUTE_KEY,
              this.keyStoreId,
              metaBlob);
      if (LOG.isInfoEnabled()) {
        LOG.info("Thales Keystore id [" + this.keyStoreId + "] stored in database.");
      }
    }
  }

  public static byte[] getBlobBytesFromFile(String location) throws IOException {
    // A missing file raises FileNotFoundException, which is an IOException.
    FileInputStream input = new FileInputStream(location);
    int l = input.available();
    byte[] buffer = new byte[l];
    input.read(buffer);
    input.close();
    return buffer;
  }

  public static void putBlobBytesToFile(byte[] bytes, String location) throws IOException {
    // Any existing file at the location is replaced.
    FileOutputStream output = new FileOutputStream(location);
    output.write(bytes);
    output.flush();
    output.close();
  }

  /**
   *
   * @param keyStoreIdOrKeyIdent is either a keyStoreId (during a keyStore load) or an HSMJCE
   *                             Key Ident (during a key set).
   * @return filename is the file location of the locally stored data associated with the input param.
   */
  public String getBlobFileLocationForSuffix(String keyStoreIdOrKeyIdent) {
    String s = File.separator;
    // For example, directory "kmdata" and id "abc" with "/" as separator give
    // "kmdata/key_jcecsp_abc".
    String filename = kmDataLocalDir + s + THALES_BLOB_PREFIX + keyStoreIdOrKeyIdent;
    return filename;
  }

  /**
   * Verify that the id of the currently loaded KeyStore matches the known
   * keystore id, or, if no id is known yet, adopt the loaded id and mark it
   * for storing.
   */
  private void verifyKeyStoreIdAndWriteLocalData()
          throws IOException, NoSuchAlgorithmException, CertificateException
  {
    // Storing the JCE KeyStore to a ByteArrayOutputStream yields the
    // keyStoreId string value.
    ByteArrayOutputStream byteArrayOutputStream =
        new ByteArrayOutputStream(40);

    try {
      super.getKeyStore().store(byteArrayOutputStream, password.toCharArray());
    } catch (KeyStoreException e) {
      throw new IOException("Could not retrieve Thales key store id: " + e.getMessage(), e);
    }
    // Decoded with the platform default charset.
    String loadedId = byteArrayOutputStream.toString();
    // First load: the produced id is adopted and marked for storing.
    if (null == this.keyStoreId) {
      this.keyStoreId = byteArrayOutputStream.toString();
      dirtyKeyStoreId = true;
      if (LOG.isInfoEnabled()) {
        LOG.info("Thales Keystore id updated from null to [" + this.keyStoreId + "].");
      }
    } else if ( !this.keyStoreId.equals(byteArrayOutputStream.toString()) ) {
      // A keystore whose id differs from the stored id aborts the load or store.
      throw new IOException("Loaded Thales key store id ["
              + loadedId
              + "] doesn't match stored key store id ["
              + this.keyStoreId
              + "].");
    }
  }

  @Override
  protected InputStream getKeyStoreInitializer() {
    InputStream keyStoreInitializer = null;
    // A null stream makes KeyStore.load create an empty keystore.
    if (null != this.keyStoreId)
      keyStoreInitializer = new ByteArrayInputStream(getKeyStoreId().getBytes());
    return keyStoreInitializer;
  }

  @Override
  protected String getScheme() {
    return SCHEME_NAME;
  }

  @Override
  protected SecureRandom getSecureRandom() throws NoSuchAlgorithmException,
          NoSuchProviderException
  {
    // Looked up by provider name rather than this.provider, so a provider with that name must be
    // installed.
    return SecureRandom.getInstance("RNG", "nCipherKM");
  }

  private String getKeyStoreId() {
    return this.keyStoreId;
  }
}
