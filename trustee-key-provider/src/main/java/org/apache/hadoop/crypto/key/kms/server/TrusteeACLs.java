package org.apache.hadoop.crypto.key.kms.server;

import com.wellerix.keytrustee.TrusteeKeyProviderConfiguration;

import java.util.EnumMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.authorize.AccessControlList;

/**
 * ACLs of the Trustee-only operations, read from kms-acls.xml as keytrustee.kms.acl.UNDELETE,
 * keytrustee.kms.acl.PURGE and keytrustee.kms.acl.MIGRATE, in the form of KMS's own
 * hadoop.kms.acl.* entries ("users groups"; "*" for everyone, which is also the default).
 */
public class TrusteeACLs {

  public enum Type {
    UNDELETE, PURGE, MIGRATE
  }

  private final Map<Type, AccessControlList> acls = new EnumMap<Type, AccessControlList>(Type.class);

  public TrusteeACLs() {
    Configuration conf = TrusteeKeyProviderConfiguration.getACLsConf();
    for (Type type : Type.values()) {
      acls.put(type, new AccessControlList(
          conf.get(TrusteeKeyProviderConfiguration.ACL_CONFIG_PREFIX + "acl." + type.name(), "*")));
    }
  }

  public boolean hasAccess(Type type, UserGroupInformation ugi) {
    return acls.get(type).isUserAllowed(ugi);
  }
}
