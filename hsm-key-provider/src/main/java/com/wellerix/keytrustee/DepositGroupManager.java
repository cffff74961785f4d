package com.wellerix.keytrustee;

import com.wellerix.keytrustee.dao.DaoManager;
import com.wellerix.keytrustee.dao.DepositGroupDao;
import com.wellerix.keytrustee.entity.DepositGroup;
import com.wellerix.keytrustee.util.DepositGroupConfiguration;

import java.io.IOException;

/**
 * The deposit group of this server, named by the configured group name: found in the metastore,
 * or created at the first start. It is read again, in the calling thread's persistence manager,
 * each time it is asked for, and dbOperationStore writes the copy handed out last.
 */
public class DepositGroupManager {

  private final DepositGroupDao depositGroupDao;
  private final String name;
  private DepositGroup depositGroup;

  public DepositGroupManager(DepositGroupConfiguration depositGroupConfiguration, DaoManager daoManager,
      String localDataDir) throws IOException {
    this.depositGroupDao = new DepositGroupDao(daoManager);
    this.name = depositGroupConfiguration.getGroupName();
    DepositGroup existing = depositGroupDao.findByName(name);
    this.depositGroup = existing != null ? existing : depositGroupDao.create(name, localDataDir);
  }

  public DepositGroup getDepositGroup() {
    depositGroup = depositGroupDao.findByName(name);
    return depositGroup;
  }

  /**
   * Writes the changes made to the deposit group to the metastore.
   */
  public void dbOperationStore() {
    depositGroupDao.updateDepositGroup(depositGroup);
  }
}
