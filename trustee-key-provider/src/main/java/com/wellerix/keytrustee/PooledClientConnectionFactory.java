package com.wellerix.keytrustee;

import com.wellerix.keytrustee.impl.ClientFactoryImpl;
import com.wellerix.keytrustee.impl.FileTokenStore;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.net.ssl.SSLContext;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.AbandonedConfig;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * Internal usage only.  Helper class to TrusteeClientConnectionPool
 */
class PooledClientConnectionFactory extends BasePooledObjectFactory<ClientConnection> {

  public static final int DEFAULT_MAX_IDLE = 5;
  public static final int DEFAULT_MAX_SIZE = 10;
  public static final int DEFAULT_MIN_IDLE = 2;
  public static final int DEFAULT_ABANDONED_TIMEOUT = 180;

  private final ClientFactory keyTrusteeClientFactory;
  private final File keyTrusteeConfDir;
  private final SSLContext sslContext;
  private final Lock readLock;
  private final Lock writeLock;
  private final ObjectPool<ClientConnection> connectionPool;
  private final TrusteeClientConnectionPool keyTrusteeConnectionPool;
  private GenericObjectPoolConfig objectPoolConfig;
  private AbandonedConfig abandonedConfig;

  /**
   * Builds the pool configuration first, then the pool that uses this factory, then the facade
   * over that pool.
   */
  public PooledClientConnectionFactory(File keyTrusteeConfDir, TrusteeKeyProviderConfiguration tkpConfig)
          throws KeyTrusteeException, IOException {
      Preconditions.checkNotNull(keyTrusteeConfDir,
              "Null keyTrusteeConfDir passed to constructor.");
      this.keyTrusteeClientFactory= new ClientFactoryImpl();
      this.keyTrusteeConfDir = keyTrusteeConfDir;
      this.sslContext = tkpConfig.getSSLContext();
      // Must run before the pool is built, because it fills objectPoolConfig and abandonedConfig,
      // which the pool constructor takes.
      initializeConnectionPoolConfig(tkpConfig);
      connectionPool = new GenericObjectPool<ClientConnection>(this,
              objectPoolConfig, abandonedConfig);
      keyTrusteeConnectionPool = new TrusteeClientConnectionPool(connectionPool);
      // Fair mode, so threads waiting on the lock get it in arrival order. create() takes the
      // write lock, so only one connection is opened at a time.
      final ReadWriteLock lock = new ReentrantReadWriteLock(true);
      this.readLock = lock.readLock();
      this.writeLock = lock.writeLock();
  }

  private void initializeConnectionPoolConfig(TrusteeKeyProviderConfiguration tkpConfig) {
      objectPoolConfig = new GenericObjectPoolConfig();
      objectPoolConfig.setMaxIdle(tkpConfig.getMaxIdle());
      objectPoolConfig.setMaxTotal(tkpConfig.getMaxTotal());
      objectPoolConfig.setMinIdle(tkpConfig.getMinIdle());
      abandonedConfig = new AbandonedConfig();
      abandonedConfig.setRemoveAbandonedTimeout(tkpConfig.getAbandonedTimeout());
      // Connections borrowed for longer than the timeout (seconds) are reclaimed when pool
      // maintenance runs, which it does once per timeout.
      abandonedConfig.setRemoveAbandonedOnMaintenance(true);
      objectPoolConfig.setTimeBetweenEvictionRunsMillis(tkpConfig.getAbandonedTimeout() * 1000L);
  }

  /**
   * Create an instance that can be served by the pool.
   *
   * @return a ClientConnection instance
   * @throws Exception if there is a problem creating the instance.
   */
  @Override
  public ClientConnection create() throws Exception {
    // The lock is released in finally, so a failure in openClient or connect does not leave it
    // held. The exception still reaches the pool.
    try {
      writeLock.lock();
      ClientConnection keyTrusteeConnection = null;
      ClientInfo keyTrusteeClient =
              keyTrusteeClientFactory.openClient(this.keyTrusteeConfDir);
      ServerInfo keyTrusteeServer = keyTrusteeClient.getServerInfo();
      // The same SSL context as the single connection of TrusteeKeyProvider.getConnection.
      keyTrusteeServer.setSSLContext(sslContext);
      // A server with token sync gets a FileTokenStore rooted at the same conf dir. Otherwise the
      // connection is made without a token store.
      if (keyTrusteeServer.isTokenSync()) {
        FileTokenStore tokenStore =
                new FileTokenStore(this.keyTrusteeConfDir, keyTrusteeServer);
        keyTrusteeConnection =
                keyTrusteeClientFactory.connect(
                        keyTrusteeClient, keyTrusteeServer, tokenStore);
      } else {
        keyTrusteeConnection =
                keyTrusteeClientFactory.connect(
                        keyTrusteeClient, keyTrusteeServer);
      }
      return keyTrusteeConnection;
    } finally {
      writeLock.unlock();
    }

  }

  /**
   * Wrap the provided instance with an implementation of
   * {@link org.apache.commons.pool2.PooledObject}.
   *
   * @param clientConnection the instance to wrap
   * @return The provided instance, wrapped by a PooledObject
   */
  @Override
  public PooledObject<ClientConnection> wrap(ClientConnection clientConnection) {
    // Rejects null so the pool never holds an empty wrapper.
    Preconditions.checkNotNull(clientConnection);
    return new DefaultPooledObject<>(clientConnection);
  }


  /**
   * A PooledClientConnectionFactory contains a GenericObjectPool internally.
   * This method exposes a facade for that pool in the form of an interface
   * requiring a minimum contract for allocation and return of resources.
   *
   * @return keyTrusteeConnectionPool a facade for the GenericObjectPool in this object
   */
  TrusteeClientConnectionPool getKeyTrusteeConnectionPool() {
    // Returns the same facade on every call. It is built once in the constructor.
    return keyTrusteeConnectionPool;
  }
}
