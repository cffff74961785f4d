/*
 * Ties the generic Dao base to EncryptedMasterKey entities; the constructor only passes the
 * DaoManager on and adds no queries.
 */
package com.wellerix.keytrustee.dao;

import com.wellerix.keytrustee.entity.EncryptedMasterKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MasterKeyDao extends Dao<EncryptedMasterKey> {

  // Declaring the Log object
  private static final Logger LOG = LoggerFactory.getLogger(MasterKeyDao.class);

  public MasterKeyDao(DaoManager daoManager) {
    super(daoManager);
  }

}
