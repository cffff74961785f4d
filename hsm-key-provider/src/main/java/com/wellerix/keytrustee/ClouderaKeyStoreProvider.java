package com.wellerix.keytrustee;

import java.util.HashMap;

import org.apache.hadoop.crypto.key.KeyProvider;

/**
 * The KeyProvider view of the metastore keystore's entries.
 */
public class ClouderaKeyStoreProvider {

  private ClouderaKeyStoreProvider() {
  }

  /**
   * KeyProvider metadata of a keystore entry. Its attributes are a copy that callers may change.
   */
  public static class ClouderaKeyMetadata extends KeyProvider.Metadata {
    public ClouderaKeyMetadata(ClouderaKeyStore.MetadataKeyEntry entry) {
      super(entry.getCipher(), entry.getBitLength(), entry.getDescription(),
          new HashMap<String, String>(entry.getAttributes()), entry.getCreated(), entry.getVersions());
    }
  }
}
