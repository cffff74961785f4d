/*
 * Immutable value holder for one request's identifiers, timeout, justification, disable and
 * metadata flags, and client and group names. Every field is set once in the full constructor and
 * only read afterwards.
 */
package com.wellerix.keytrustee.impl;

import com.wellerix.keytrustee.Request;

public final class RequestImpl implements Request {
    private final String uuid;
    private final String handle;
    private final String originalId;
    /**
     * A boxed Integer, so null can stand for no timeout given; callers must check for null before
     * unboxing.
     */
    private final Integer timeout;
    private final String justification;
    private final boolean disable;
    private final boolean include_meta;
    private final String client;
    private final String group;

    /**
     * Convenience form that fixes originalId to null and the metadata flag to false, then
     * delegates to the full constructor.
     */
    public RequestImpl(String uuid, String handle,  Integer timeout,
            String justification, boolean disable, String client, String group) {
        this(uuid, handle, null,  timeout, justification, disable, false, client, group);
    }

    public RequestImpl(String uuid, String handle, String originalId, Integer timeout,
        String justification, boolean disable, boolean include_meta, String client, String group) {
        this.uuid = uuid;
        this.handle = handle;
        this.originalId = originalId;
        this.timeout = timeout;
        this.justification = justification;
        this.disable = disable;
        this.include_meta = include_meta;
        this.client = client;
        this.group = group;
    }

    public String getUuid() {
        return uuid;
    }

    public String getHandle() {
        return handle;
    }

    public String getOriginalId() {
        return originalId;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public String getJustification() {
        return justification;
    }

    public boolean isDisable() {
        return disable;
    }

    public boolean isMetadataIncluded() {
        return include_meta;
    }

    public String getClient() {
        return client;
    }

    public String getGroup() {
        return group;
    }
}
