/*
 * Serves a JAX-RS POST endpoint under the trustee resource that undeletes, purges or migrates
 * keys. The constructor reads the KMS configuration, builds the key provider from its provider URI
 * and records whether that provider is a TrusteeKeyProvider. Each request is validated and checked
 * against the ACLs first, then run as the calling user through doAs. When the provider is not a
 * TrusteeKeyProvider, the operation is skipped with an error log and the response is still OK.
 */
package org.apache.hadoop.crypto.key.kms.server;

import com.wellerix.keytrustee.TrusteeKeyProvider;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URI;
import java.security.PrivilegedExceptionAction;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.crypto.key.KeyProvider;
import org.apache.hadoop.crypto.key.KeyProviderCryptoExtension;
import org.apache.hadoop.crypto.key.KeyProviderFactory;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.authorize.AuthorizationException;
import org.apache.hadoop.security.token.delegation.web.HttpUserGroupInformation;

/**
 * REST interface for Trustee -only administration commands.
 */

@Path(TrusteeRestApi.TRUSTEE_RESOURCE)
public class TrusteeRestApi {

  private static final Log LOG = LogFactory.getLog(TrusteeRestApi.class);
  public static final String TRUSTEE_RESOURCE = "/v1/trustee";

  public static final String TRUSTEE_OP = "trusteeOp";
  public static final String UNDELETE = "undelete";
  public static final String PURGE = "purge";
  public static final String MIGRATE = "migrate";

  private static final String UNAUTHORIZED_MSG_WITH_KEY =
      "User:%s not allowed to do '%s' on '%s'";

  private static final String UNAUTHORIZED_MSG_WITHOUT_KEY =
      "User:%s not allowed to do '%s'";

  private KeyProvider provider;
  /**
   * Set only in the constructor, and the only gate deciding whether the provider is cast and used
   * in the request path.
   */
  private boolean validTrusteeProvider = false;

  private TrusteeACLs acls;

  public TrusteeRestApi() throws Exception {
    Configuration kmsConf = KMSConfiguration.getKMSConf();
    String providerString =
        kmsConf.get("hadoop.kms.key.provider.uri");
    if (providerString == null) {
      throw new IllegalStateException("No KeyProvider has been defined");
    }
    provider = KeyProviderFactory.get(new URI(providerString), kmsConf);

    if (provider instanceof TrusteeKeyProvider) {
      validTrusteeProvider = true;
    } else if (provider instanceof KeyProviderCryptoExtension) {
      provider = (KeyProviderCryptoExtension) provider;
    } else {
      if (LOG.isErrorEnabled()) {
        LOG.error("Trustee REST API will not be active as provider is not an instance of TrusteeKeyProvider.");
      }
    }
    acls = new TrusteeACLs();
  }

  private void assertAccess(TrusteeACLs.Type aclType, UserGroupInformation ugi,
                            String operation, String key) throws AccessControlException {
    // When the ACLs deny the user, the unauthorized-calls meter is marked and an
    // AuthorizationException is thrown. The message format is chosen by whether a key is given,
    // e.g. user bob, op purge, key k1 gives "User:bob not allowed to do 'purge' on 'k1'".
    if (!acls.hasAccess(aclType, ugi)) {
      KMSWebApp.getUnauthorizedCallsMeter().mark();
      throw new AuthorizationException(String.format((key != null) ?
              UNAUTHORIZED_MSG_WITH_KEY : UNAUTHORIZED_MSG_WITHOUT_KEY, ugi.getShortUserName(), operation, key));
    }
  }

  @POST
  @Path("key/{name:.*}")
  public Response keyTrusteeOperationOnKey(
      @PathParam("name") final String name,
      @QueryParam(TRUSTEE_OP) String trusteeOp) throws Exception {
    // Marked before any validation, so rejected and unauthorized requests are counted as admin
    // calls too.
    KMSWebApp.getAdminCallsMeter().mark();
    UserGroupInformation user = HttpUserGroupInformation.get();
    // A missing trusteeOp fails with a NullPointerException and an unknown one with an
    // IllegalArgumentException, both before any ACL check or provider call.
    Preconditions.checkNotNull(trusteeOp, "trusteeOp");
    Preconditions.checkArgument(
        trusteeOp.equals(UNDELETE)
            || trusteeOp.equals(PURGE)
            || trusteeOp.equals(MIGRATE),
        "trusteeOp must be 'undelete' or 'purge'' or 'migrate'");
    // Each operation is checked against its own ACL type; the key name is passed only for the
    // error message.
    if (trusteeOp.equals(UNDELETE)) {
      assertAccess(TrusteeACLs.Type.UNDELETE, user, trusteeOp, name);
    } else if (trusteeOp.equals(PURGE)) {
      assertAccess(TrusteeACLs.Type.PURGE, user, trusteeOp, name);
    } else if (trusteeOp.equals(MIGRATE)) {
      assertAccess(TrusteeACLs.Type.MIGRATE, user, trusteeOp, name);
    }

    // Provider calls run under the caller's identity, so the provider sees the requesting user
    // rather than the server's.
    user.doAs(new PrivilegedExceptionAction<Void> () {
      @Override
      public Void run() throws Exception {

        if (validTrusteeProvider) {
          TrusteeKeyProvider tkp = (TrusteeKeyProvider)provider;
          if (trusteeOp.equals(UNDELETE)) {
            tkp.unDeleteKey(name);
          } else if (trusteeOp.equals(PURGE)) {
            tkp.purgeKey(name);
          } else if (trusteeOp.equals(MIGRATE)) {
            initiateMigration(tkp);
          } else {
            // Not reachable while the checkArgument above limits trusteeOp to the three handled
            // values.
            throw new IllegalArgumentException("It cannot happen, trusteeOp: " + trusteeOp);
          }
          // Flushed after every successful operation so the change is persisted before OK is
          // returned.
          provider.flush();
        } else {
          if (LOG.isErrorEnabled()) {
            LOG.error("Trustee REST API is not active as provider is not an instance of TrusteeKeyProvider.");
          }
        }
        return null;
      }
    });

    return Response.ok().build();
  }

  private void initiateMigration(TrusteeKeyProvider tkp) throws IOException {
    URI[] uris = tkp.getSpecifiedProviderURIs();
    Preconditions.checkNotNull(uris, "Migration URI array is null.");
    // The first URI is the keytrustee target and the rest are sources, so fewer than two leaves
    // nothing to migrate from.
    if (uris.length < 2) {
      throw new IOException("Migration URI array must contain at least two entries (TKP and " +
              "one or more others).");
    }
    for (int i = 0; i < uris.length; i++) {
      URI uri = uris[i];
      LOG.info("Migration attempt on URI: " + uri);
      if (i == 0) { // First entry must be the target KeyTrustee server.
        if (!"keytrustee".equals(uri.getScheme())) {
          throw new IOException("First element in Migration URI array must be a " +
                  "keytrustee:// URI.");
        } else {
          continue;
        }
      }
      KeyProvider sourceProvider = KeyProviderFactory.get(uri, KMSConfiguration.getKMSConf());
      LOG.info("Migration attempt on provider: " + sourceProvider);
      try {
        tkp.migrateKeys(sourceProvider);
      } finally {
        // Each source provider is closed even when migration fails; the exception still ends the
        // loop, so later sources are not processed.
        sourceProvider.close();
      }
    }
  }

}
