/*
 * Holds released deposit content with an archive flag, either as a byte array read through a
 * stream or as a stream supplied by the caller.
 */
package com.wellerix.keytrustee.impl;

import com.wellerix.keytrustee.DepositRelease;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Released deposit content, backed either by an in-memory byte array or by a stream.
 */
public final class DepositReleaseImpl implements DepositRelease {
  private static final String RESP_CONTENT = "content";
  private final byte[] data;
  private final InputStream content;
  private final boolean archive;

  protected DepositReleaseImpl(byte[] data, boolean archive) {
    this.data = data;
    // ByteArrayInputStream reads the array without copying it, so zeroing in dispose also changes
    // what the stream returns afterwards.
    this.content = new ByteArrayInputStream(data);
    this.archive = archive;
  }

  protected DepositReleaseImpl(InputStream content, boolean archive) {
    this.data = null;
    this.content = content;
    this.archive = archive;
  }

  @Override
  public InputStream getContents() {
    return content;
  }

  @Override
  public boolean isArchive() {
    return archive;
  }

  /**
   * Only the byte-array form can be wiped. A release built from a stream throws
   * UnsupportedOperationException.
   */
  @Override
  public void dispose() {
    if (data != null) {
      Arrays.fill(data, (byte) 0);
    } else {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Any JSON response that has a "content" key counts as a release, whatever that key's value is.
   */
  public static boolean isDepositRelease(JSONObject json_data) {
    if (json_data.has(RESP_CONTENT)) {
      return true;
    }

    return false;
  }
}
