package com.wellerix.keytrustee;

import com.wellerix.keytrustee.impl.RequestImpl;

/**
 * Request holds the parameters of a request.
 * The way to build this is to use the Request.Builder class.
 */
public interface Request {
  String getUuid();

  String getHandle();

  String getOriginalId();

  Integer getTimeout();

  boolean isDisable();

  boolean isMetadataIncluded();

  String getJustification();

  String getClient();

  String getGroup();

  /**
   * This is the builder for Request.
   * No fields are required.
   */
  static class Builder {
    private String uuid;
    private String handle;
    private String originalId;
    private Integer timeout;
    private String justification;
    private boolean disable = false;
    private boolean include_meta = false;
    private String client;
    private String group;

    /**
     * Main UUID for the operation.
     */
    public Builder uuid(String uuid) {
      this.uuid = uuid;
      return this;
    }

    public Builder handle(String handle) {
      this.handle = handle;
      return this;
    }

    public Builder originalId(String originalId) {
      this.originalId = originalId;
      return this;
    }

    public Builder timeout(Integer timeout) {
      this.timeout = timeout;
      return this;
    }

    public Builder justification(String justification) {
      this.justification = justification;
      return this;
    }

    public Builder disable(boolean disable) {
      this.disable = disable;
      return this;
    }

    public Builder include_meta(boolean include_meta) {
      this.include_meta = include_meta;
      return this;
    }

    public Builder client(String client) {
      this.client = client;
      return this;
    }

    public Builder group(String group) {
      this.group = group;
      return this;
    }

    public Request build() {
      return new RequestImpl(uuid, handle, originalId, timeout, justification, disable, include_meta, client, group);
    }
  }
}
