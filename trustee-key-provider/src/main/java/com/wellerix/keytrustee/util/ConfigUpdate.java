package com.wellerix.keytrustee.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Util class to manage the status of updating key management configuration.
 * Container class for the old and new config value and a helper method
 * to determine if an update is required
 * @param <ObjectType> - data type for this configurable value
 */

public class ConfigUpdate<ObjectType> {
  private static final Log LOG = LogFactory.getLog(ConfigUpdate.class);

  private final String configKey;
  private final ObjectType oldObject;
  private final ObjectType newObject;
  private final String updateMessage;
  private final boolean supportUnset; // Whether a configurable value can be unset
  private final boolean sensitiveValue; // whether the config value is sensitive

  /**
   * Defaults: unsetting is not supported and the value is not sensitive.
   */
  public ConfigUpdate(String configKey, ObjectType existingObject,
                      ObjectType newObject, String updateMessage) {
      this(configKey, existingObject, newObject, updateMessage, false);
  }

  public ConfigUpdate(String configKey, ObjectType existingObject,
                      ObjectType newObject, String updateMessage, boolean supportUnset) {
    this(configKey, existingObject, newObject, updateMessage, supportUnset, false);
  }
  public ConfigUpdate(String configKey, ObjectType existingObject,
                      ObjectType newObject, String updateMessage, boolean supportUnset,
                      boolean sensitiveValue) {
    this.configKey = configKey;
    this.oldObject = existingObject;
    this.newObject = newObject;
    this.updateMessage = updateMessage;
    this.supportUnset = supportUnset;
    this.sensitiveValue = sensitiveValue;
  }

  /**
   * @return update message with from-to value if not sensitive
   */
  public String getMessage() {
    // For sensitive values, only the key and updateMessage are printed, never the old or new
    // value.
    if (updateRequired() && !sensitiveValue) {
        return updateMessage + " (" + configKey + ") is being " +
                "modified from " + oldObject + " to " + newObject;
    } else if (updateRequired() && sensitiveValue) {
      return updateMessage + " (" + configKey + ") is being " +
              "modified. From/to values will not be printed as this value is sensitive.";
    } else {
      return "No modification of configuration for "+ updateMessage + " required.";
    }
  }

  /**
   * Whether an update of the configuration is required.
   * If supportUnset is false and the newObject is null, no update is required by default.
   * @return a boolean signifying whether an update to this configuration parameter is
   * required.
   */
  public boolean updateRequired() {
    // Rules: null to value means update. Value to null means update only if supportUnset. Null to
    // null means none. Otherwise the result follows equals(). Example: old 5, new null,
    // supportUnset false gives false, so getUpdate() keeps 5.
    if (null == oldObject && null != newObject) {
      return true;
    } else if (null != oldObject && null == newObject) {
      if (!supportUnset) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Config value [" + configKey + "], " +
                  "currently set to [" + oldObject + "] cannot be unset (not supported).");
        }
        return false;
      }
      return true;
    } else if (null == oldObject && null == newObject) {
		return false;
    } else if (!oldObject.equals(newObject)) {
      return true;
    } else {
      return false;
    }
  }

  public ObjectType getOldObject() {
    return oldObject;
  }
  public ObjectType getNewObject() {
    return newObject;
  }
  public String getConfigKey() {
    return configKey;
  }

  /**
   * If an update is required, will return the new value of the object.  Otherwise
   * the old value will be returned
   * @return Configurable object value
   */
  public ObjectType getUpdate() {
    if (LOG.isDebugEnabled()) {
      LOG.debug("getUpdate called on configKey [ " + configKey + "]. " +
              "Old value: [" + oldObject + "], New value: [" + newObject + "]");
    }
    // When an unset is not supported, this returns the old value, not null.
    if (updateRequired()) {
      return newObject;
    }
    return oldObject;
  }
  public boolean isSupportUnset() {
    return supportUnset;
  }
  public boolean isSensitiveValue() {
    return sensitiveValue;
  }
}
