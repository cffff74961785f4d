/*
 * Gives entities the uuid that Dao's audit rows record.
 */
package com.wellerix.keytrustee.dao;

public interface DaoInterface {
    public String getUuid();
}
