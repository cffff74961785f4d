package com.wellerix.keytrustee;

import org.apache.commons.pool2.ObjectPool;

/**
 * Facade for the pool of client connections made by PooledClientConnectionFactory: borrow a
 * connection for a call, then return it, or invalidate it when the call failed.
 */
public class TrusteeClientConnectionPool {

  private final ObjectPool<ClientConnection> pool;

  TrusteeClientConnectionPool(ObjectPool<ClientConnection> pool) {
    this.pool = pool;
  }

  public ClientConnection borrowConnection() throws Exception {
    return pool.borrowObject();
  }

  public void returnConnection(ClientConnection connection) throws Exception {
    pool.returnObject(connection);
  }

  public void invalidateConnection(ClientConnection connection) throws Exception {
    pool.invalidateObject(connection);
  }

  public int getNumIdle() {
    return pool.getNumIdle();
  }

  public int getNumActive() {
    return pool.getNumActive();
  }
}
