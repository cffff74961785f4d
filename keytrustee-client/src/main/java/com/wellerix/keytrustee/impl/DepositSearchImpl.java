package com.wellerix.keytrustee.impl;

import com.wellerix.keytrustee.DepositSearch;

import java.util.Date;

/**
 * Deposit search object, supports deposit search parameters used
 * server side.
 */
public final class DepositSearchImpl implements DepositSearch {
  private final String keyword;
  private final Date before;
  private final Date after;
  private final String group;
  /**
   * For these Boolean fields, null means the parameter was not given.
   */
  private final Boolean uuid;
  private final Boolean handle;
  private final Boolean enabled;
  private final Boolean disabled;
  private final Boolean meta;

  /**
   * Constructor with all search parameters.
   */
  public DepositSearchImpl(String keyword,
                           Date before,
                           Date after,
                           String group,
                           Boolean uuid,
                           Boolean handle,
                           Boolean enabled,
                           Boolean disabled,
                           Boolean meta) {
    this.keyword = keyword;
    // Both dates are copied, so later changes to the caller's Date objects do not alter this
    // search.
    this.before = (Date) (before != null ? before.clone() : null);
    this.after = (Date) (after != null ? after.clone() : null);
    this.group = group;
    this.uuid = uuid;
    this.handle = handle;
    this.enabled = enabled;
    this.disabled = disabled;
    this.meta = meta;
  }

  /**
   * Constructor.  Receives search parameters for passing to the request to
   * the escrow server.
   *
   * @param keyword : Search keyword (description)
   * @param before  : Deposits must be created before this date to be returned.  Optional.
   * @param after   : Deposits must be created after this date to be returned.  Optional.
   * @param group   : Filters by deposit group, if provided.  Optional.
   * @param uuid    : When true, only matches on UUID.  Optional.
   * @param handle  : When true, only matches on handle.  Optional.
   */
  public DepositSearchImpl(String keyword,
                           Date before,
                           Date after,
                           String group,
                           Boolean uuid,
                           Boolean handle) {
    this.keyword = keyword;
    this.before = (Date) (before != null ? before.clone() : null);
    this.after = (Date) (after != null ? after.clone() : null);
    this.group = group;
    this.uuid = uuid;
    this.handle = handle;
    // This constructor leaves the enabled, disabled and meta filters unset.
    this.enabled = null;
    this.disabled = null;
    this.meta = null;
  }

  /**
   * Constructor, does NOT include handle or uuid searches
   *
   * @see DepositSearchImpl#DepositSearchImpl(String keyword, Date before, Date after, String group, Boolean uuid, Boolean handle)
   */
  public DepositSearchImpl(String keyword, Date before, Date after, String group) {
    // uuid and handle are set to false, not null, so these two flags are always defined here.
    this(keyword, before, after, group, false, false);
  }

  /**
   * Retrieve search keyword (description)
   *
   * @return keyword
   */
  @Override
  public String getKeyword() {
    return keyword;
  }

  /**
   * Retrieve search Date before
   *
   * @return before : Deposits must be created before this date to be returned.  Optional.
   */
  @Override
  public Date getBefore() {
    return before;
  }

  /**
   * Retrieve search Date after
   *
   * @return after : Deposits must be created after this date to be returned.  Optional.
   */

  @Override
  public Date getAfter() {
    return after;
  }

  /**
   * Retrieve group
   *
   * @return group : Filters by deposit group, if provided.  Optional.
   */
  @Override
  public String getGroup() {
    return group;
  }

  /**
   * If true, then searches should only match by UUID.
   *
   * @return uuid
   */
  @Override
  public Boolean isUUID() {
    return uuid;
  }

  /**
   * If true, then searches should only match by handle.
   *
   * @return handle
   */
  @Override
  public Boolean isHandle() {
    return handle;
  }

  /**
   * If true, only include enabled deposits in the results.
   */
  @Override
  public Boolean isEnabled() {
    return enabled;
  }

  /**
   * If true, only include disabled deposits in the results.
   */
  @Override
  public Boolean isDisabled() {
    return disabled;
  }

  /**
   * If true, include all meta in the results.
   */
  @Override
  public Boolean includeMeta() {
    return meta;
  }

  private void invariant() {
    if (uuid && handle) {
      throw new IllegalArgumentException("Either but not both of uuid and handle may be set to true");
    }

    if (null != enabled && null != disabled) {
      if (enabled && disabled) {
        throw new IllegalArgumentException("Either but not both of enabled and disabled may be set to true");
      }
    }
  }
}
