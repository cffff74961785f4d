/*
 * Immutable record of one request entry as returned by the server, built either from a JSON object
 * or from individual values. The JSON constructor decides which fields are required, and the date
 * getters hand out copies so callers cannot change the stored dates.
 */
package com.wellerix.keytrustee.impl;

import com.wellerix.keytrustee.DateFormats;
import com.wellerix.keytrustee.RequestInfo;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestInfoImpl implements RequestInfo {
    private final String uuid;
    private final String requestUuid;
    private final String role;
    private final Date creation;
    private final Date expiration;
    private final String justification;
    private final String clientFingerprint;

    /**
     * uuid and justification are optional and become null when absent. The other keys use
     * getString, so a missing one throws JSONException, and an unparseable creation or expiration
     * throws ParseException.
     */
    protected RequestInfoImpl(JSONObject obj) throws ParseException, JSONException {
        this(
            obj.has("uuid") ? obj.getString("uuid") : null,
            obj.getString("request_uuid"),
            obj.getString("role"),
            DateFormats.parseDateTime(obj.getString("creation")),
            DateFormats.parseDateTime(obj.getString("expiration")),
            obj.has("justification") ? obj.getString("justification") : null,
            obj.getString("client_fingerprint")
        );
    }

    protected RequestInfoImpl(String uuid, String requestUuid, String role, Date creation,
        Date expiration, String justification, String clientFingerprint) {

        this.uuid = uuid;
        this.requestUuid = requestUuid;
        this.role = role;
        this.creation = creation;
        this.expiration = expiration;
        this.justification = justification;
        this.clientFingerprint = clientFingerprint;
    }
    public String getUuid() {
        return uuid;
    }

    public String getRequestUuid() {
        return requestUuid;
    }

    public String getRole() {
        return role;
    }

    /**
     * Returns a clone, so changing the returned Date never alters this object; a null date stays
     * null.
     */
    public Date getCreation() {
        return (Date)(creation != null ? creation.clone() : null);
    }

    public Date getExpiration() {
        return (Date)(expiration != null ? expiration.clone() : null);
    }

    public String getJustification() {
        return justification;
    }

    public String getClientFingerprint() {
        return clientFingerprint;
    }
}
