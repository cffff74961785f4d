package com.wellerix.keytrustee;

import java.util.Date;
import java.util.Map;

/**
 * This contains information about a single deposit.
 */
public interface DepositInfo {
    String getUuid();
    String getUrl();
    String getState();
    Date getCreation();
    String getDescription();
    String getHandle();
    String getCert();
    Map<String,String> getMeta();
}
