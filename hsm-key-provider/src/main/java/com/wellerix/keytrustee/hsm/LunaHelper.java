package com.wellerix.keytrustee.hsm;

import com.wellerix.keytrustee.util.HSMKeyProviderConfiguration;
import com.safenetinc.luna.provider.LunaProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to support Safenet Luna HSM for the KeyTrustee Server.
 *
 */
public class LunaHelper extends HsmHelper {
  // Luna-specific constants
  public static final String SCHEME_NAME = "Luna";
  /**
   * Deposit group attribute holding the full slot string, e.g. "slot:3".
   */
  private static final String LUNA_KEYSTORE_ID_ATTRIBUTE_KEY = "LUNA_SLOT_NUMBER";
  private static final Logger LOG = LoggerFactory.getLogger(LunaHelper.class);
  // Configuration data
  private int slotNumber;
  /**
   * True means the configured slot is written to the deposit group on the next storeKeyStore.
   */
  private boolean dirtyKeyStoreId = false;

  /* Public constructor taking the provider configuration. */
  public LunaHelper(HSMKeyProviderConfiguration hsmkpConfig) throws IOException {
    // The configured slot and HSM password are passed on to the package-local constructor.
    this(hsmkpConfig.getSlot(), hsmkpConfig.getHSMPassword());
  }

  // Package local constructor taking the slot and password directly.
  LunaHelper(int slot, String password) throws IOException {
    super(new LunaProvider(), password);
    this.slotNumber = slot;
    LOG.debug("Keystore setup using LUNA with slot {}.", slotNumber);
  }

  /**
   * Store the configured slot in the deposit group if it is not yet stored
   * or differs from the stored value.
   */
  @Override
  public void storeKeyStore() throws CertificateException,
          NoSuchAlgorithmException, IOException
  {
    super.storeKeyStore();
    if (this.dirtyKeyStoreId) {
      // A null metablob leaves the stored blob unchanged.
      super.storeHSMHelperDepositGroupAttribute(
              LUNA_KEYSTORE_ID_ATTRIBUTE_KEY,
              getSlotString(),
              null);
    }
  }

  @Override
  public void refreshDepositGroupRuntimeState() throws IOException {
    // Unless the slot recorded in the deposit group matches the configured
    // slot, the configured slot value will be saved on the next storeKeyStore.
    this.dirtyKeyStoreId = true;
    // Attempt to retrieve the id associated with the current slot
    String slotString = super.loadHSMHelperDepositGroupAttribute(LUNA_KEYSTORE_ID_ATTRIBUTE_KEY);
    // Null when no manager is set or no slot was stored yet; the flag then stays true.
    if(null != slotString) {
      if (!slotString.equals(getSlotString())) {
        if (LOG.isWarnEnabled()) {
          LOG.warn("Configured Luna slot value [" + getSlotString() + "] " +
                  "does not match stored slot value [" + slotString + "]. " +
                  "Luna slot value will be updated.");
        }
      } else {
        // The id in the database matches the configured id,
        // therefore the current dbOperation (if any) should not store the id.
        this.dirtyKeyStoreId = false;
      }
    }
  }

  @Override
  protected InputStream getKeyStoreInitializer() {
    // The keystore load parameter is the slot string, e.g. slot 2 gives the bytes of "slot:2" in
    // the default charset.
    return new ByteArrayInputStream(getSlotString().getBytes());
  }

  @Override
  protected String getScheme() {
    return SCHEME_NAME;
  }

  @Override
  protected SecureRandom getSecureRandom() throws NoSuchAlgorithmException {
    // Looked up by algorithm name across installed providers, not through this.provider.
    return SecureRandom.getInstance("LunaRNG");
  }

  /**
   * Get the specific Luna slot info (a parameter to Luna KeyStore load call).
   *
   * @return a String containing the slot number used to specify the partition
   * on the Luna HSM.
   */
  private String getSlotString() {
    // The same string is passed to the keystore load and stored as the attribute, so refresh
    // compares full strings.
    return "slot:" + slotNumber;
  }
}
