package com.wellerix.keytrustee;

import java.util.Date;

public interface RequestInfo {

  public String getUuid();

  public String getRequestUuid();

  public String getRole();

  public Date getCreation();

  public Date getExpiration();

  public String getJustification();

  public String getClientFingerprint();
}
