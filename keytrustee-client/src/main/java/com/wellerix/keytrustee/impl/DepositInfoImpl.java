package com.wellerix.keytrustee.impl;

import com.wellerix.keytrustee.DateFormats;
import com.wellerix.keytrustee.DepositInfo;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deposit info implementation
 */
public final class DepositInfoImpl implements DepositInfo {
  private static final Logger log = LoggerFactory.getLogger(DepositInfoImpl.class);
  private final String uuid;
  private final String url;
  private final String state;
  private final Date creation;
  private final String description;
  private final String handle;
  private final String cert;
  /**
   * Null when the source had no meta array.
   */
  private final Map<String, String> meta;

  /**
   * @see DepositInfoImpl#DepositInfoImpl(String uuid, String url, String state, Date creation, String description, String handle, String cert, Map meta)
   */
  protected DepositInfoImpl(String uuid,
                            String url,
                            String state,
                            Date creation,
                            String description,
                            String handle,
                            String cert) {
    this(uuid, url, state, creation, description, handle, cert, null);
  }

  /**
   * Constructor.  Sets deposit state, creation time, descriptions, and optional handle.
   */
  protected DepositInfoImpl(String uuid,
                            String url,
                            String state,
                            Date creation,
                            String description,
                            String handle,
                            String cert,
                            Map<String, String> meta) {
    this.uuid = uuid;
    this.url = url;
    this.state = state;
    this.creation = creation;
    this.description = description;
    this.handle = handle;
    this.cert = cert;
    // meta is stored as passed, without a copy, so later changes by the caller show through
    // getMeta().
    this.meta = meta;
  }

  /**
   * Constructor, parses creation date from JSONObject.
   */
  public DepositInfoImpl(JSONObject obj) throws JSONException, ParseException {
    // Only state and creation are required: either one missing throws JSONException. creation must
    // parse with DateFormats.parseDateTime, or ParseException is thrown. Every other absent field
    // becomes null.
    this(obj.has("uuid") ? obj.getString("uuid") : null,
        obj.has("url") ? obj.getString("url") : null,
        obj.getString("state"),
        DateFormats.parseDateTime(obj.getString("creation")),
        obj.has("description") ? obj.getString("description") : null,
        obj.has("handle") ? obj.getString("handle") : null,
        obj.has("cert") ? obj.getString("cert") : null,
        obj.has("meta") ? buildMap(obj.getJSONArray("meta")) : null
    );
  }

  /**
   * Retrieve UUID
   *
   * @return UUID
   */
  @Override
  public String getUuid() {
    return uuid;
  }

  /**
   * Retrieve URL
   *
   * @return URL
   */
  @Override
  public String getUrl() {
    return url;
  }

  /**
   * Retrieve state
   *
   * @return state
   */
  @Override
  public String getState() {
    return state;
  }

  /**
   * Retrieve creation date
   *
   * @return creation date
   */
  @Override
  public Date getCreation() {
    // Returns a copy, so callers cannot change the stored date.
    return (Date) (creation != null ? creation.clone() : null);
  }

  /**
   * Retrieve description
   *
   * @return description
   */
  @Override
  public String getDescription() {
    return description;
  }

  /**
   * Retrieve handle
   *
   * @return handle or null, if none was set
   */
  @Override
  public String getHandle() {
    return handle;
  }

  /**
   * Retrieve Certificate
   *
   * @return cert
   */
  @Override
  public String getCert() {
    return cert;
  }

  /**
   * Retrieve Meta.
   *
   * @return Map with key value pairs found in the meta array, or null if none was given.
   */
  @Override
  public Map<String, String> getMeta() {
    return meta;
  }

  /**
   * Converts a JSONArray, which should contain wrapped JSONObjects representing Map entries, to a Map.
   * Keys or values that are not Strings are logged and stored as empty Strings.
   *
   * @param pairs : JSONArray containing a collection of JSONObjects, wrapping Map entries.
   * @return Map representing the same data as pairs.
   */
  private static Map<String, String> buildMap(JSONArray pairs) {
    // A pair whose key lookup fails is stored under "" with value "". A pair with a good key but a
    // bad value keeps the key with value "". Later pairs overwrite earlier ones with the same key,
    // so several bad pairs collapse into one "" entry.
    Map<String, String> map = new HashMap<String, String>(pairs.length());

    for (int i = 0; i < pairs.length(); i++) {
      try {
        JSONObject pair = (JSONObject) pairs.get(i);
        String key = "";
        String value = "";
        try {
          key = pair.getString("key");
          value = pair.getString("value");
        } catch (JSONException e) {
          if (log.isWarnEnabled()) {
            // key is still "" here when the key lookup itself failed.
            log.warn("Key value for " + key + " is not a String as expected. Value will be returned as empty String.");
          }
        }
        map.put(key, value);
      } catch (JSONException e) {
        if (log.isWarnEnabled()) {
          log.warn("Could not unmarshall JSONObject from JSONArray.");
        }
      }
    }

    return map;
  }
}
