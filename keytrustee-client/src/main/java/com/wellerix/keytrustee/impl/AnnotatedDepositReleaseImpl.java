/*
 * Joins a deposit's released contents with its descriptive metadata behind one interface.
 * getContents, isArchive and dispose forward to the DepositRelease, and every other getter
 * forwards to the DepositInfo. Neither object is copied; each call reaches the wrapped objects.
 */
package com.wellerix.keytrustee.impl;

import com.wellerix.keytrustee.AnnotatedDepositRelease;
import com.wellerix.keytrustee.DepositInfo;
import com.wellerix.keytrustee.DepositRelease;

import java.io.InputStream;
import java.util.Date;
import java.util.Map;

public final class AnnotatedDepositReleaseImpl implements AnnotatedDepositRelease {
  private final DepositRelease depositRelease;
  private final DepositInfo depositInfo;
  /**
   * A protected constructor in a final class is reachable only from this package.
   */
  protected AnnotatedDepositReleaseImpl(DepositRelease depositRelease, DepositInfo depositInfo) {
    this.depositRelease = depositRelease;
    this.depositInfo = depositInfo;
  }

  @Override
  public DepositInfo getDepositInfo() {
    return depositInfo;
  }

  @Override
  public InputStream getContents() {
    return depositRelease.getContents();
  }

  @Override
  public boolean isArchive() {
    return depositRelease.isArchive();
  }

  @Override
  public void dispose() {
    // Only the wrapped release is disposed; the DepositInfo is left as it is.
    depositRelease.dispose();
  }

  @Override public String getUuid() {
    return depositInfo.getUuid();
  }

  @Override public String getUrl() {
    return depositInfo.getUrl();
  }

  @Override public String getState() {
    return depositInfo.getState();
  }

  @Override public Date getCreation() {
    return depositInfo.getCreation();
  }

  @Override public String getDescription() {
    return depositInfo.getDescription();
  }

  @Override public String getHandle() {
    return depositInfo.getHandle();
  }

  @Override public String getCert() {
    return depositInfo.getCert();
  }

  @Override public Map<String, String> getMeta() {
    return depositInfo.getMeta();
  }
}
