/*
 * Holds an activation request's fields, which never change after construction. The constructor
 * rejects authorization data that comes without organization data, and the getters return the
 * stored values.
 */
package com.wellerix.keytrustee.impl;

import com.wellerix.keytrustee.ActivationRequest;
import com.wellerix.keytrustee.KeyTrusteeException;

import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;

public final class ActivationRequestImpl implements ActivationRequest {
  private final String contact;
  private final String justification;
  private final List<String> notified;
  private final String group;
  private final String org;
  private final String auth;
  private final String label;
  private final Certificate certificate;

  public ActivationRequestImpl(String contact, String justification, List<String> notified, String group,
                               String org, String auth, Certificate certificate, String label)
                               throws KeyTrusteeException {
    this.contact = contact;
    this.justification = justification;
    // This is a read-only view, so later changes to the caller's list still show through it; a
    // null list throws NullPointerException.
    this.notified = Collections.unmodifiableList(notified);
    this.group = group;
    this.org = org;
    this.auth = auth;
    this.certificate = certificate;
    this.label = label;
    // Validation runs last, and a failing check throws KeyTrusteeException, so no instance reaches
    // the caller.
    validateOrgAuthCombination(org, auth);
  }

  /**
   * Null and empty strings both count as missing. For example, org "" with auth "x" throws, while
   * org "a" with auth null passes, and so does a request with neither.
   */
  private void validateOrgAuthCombination(String org, String auth) throws KeyTrusteeException {
    boolean orgContainsInfo = org != null && !org.isEmpty();
    boolean authContainsInfo = auth != null && !auth.isEmpty();

    if(authContainsInfo && !orgContainsInfo) {
      String message  = "Authorization Invalid: Activation requests with authorization information must " +
                        "also contain organization information.";
      throw new KeyTrusteeException(message);
    }
  }

  @Override
  public String getContact() {
    return this.contact;
  }

  @Override
  public String getJustification() {
    return this.justification;
  }

  @Override
  public List<String> getNotified() {
    return this.notified;
  }

  @Override
  public String getGroup() {
    return this.group;
  }

  @Override
  public String getOrg() {
    return this.org;
  }

  @Override
  public String getAuth() {
    return this.auth;
  }

  @Override
  public Certificate getCert() {
    return this.certificate;
  }

  @Override
  public boolean hasLabel() {
    // Only null means no label; an empty string still counts as a label.
    return label != null;
  }

  @Override
  public String label() {
    return label;
  }
}
