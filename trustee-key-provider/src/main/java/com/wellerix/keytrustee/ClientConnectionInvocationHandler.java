package com.wellerix.keytrustee;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stands behind the ClientConnection that TrusteeKeyProvider uses: each call goes either to the
 * one connection, one call at a time, or to a connection borrowed from the pool for that call.
 * The exception of a failed call is rethrown as the connection threw it.
 */
public class ClientConnectionInvocationHandler implements InvocationHandler {

  private final ClientConnection connection;
  private final TrusteeClientConnectionPool pool;

  private ClientConnectionInvocationHandler(ClientConnection connection, TrusteeClientConnectionPool pool) {
    this.connection = connection;
    this.pool = pool;
  }

  public static ClientConnection createClientConnection(ClientConnection connection) {
    return proxy(new ClientConnectionInvocationHandler(connection, null));
  }

  public static ClientConnection createClientConnection(TrusteeClientConnectionPool pool) {
    return proxy(new ClientConnectionInvocationHandler(null, pool));
  }

  private static ClientConnection proxy(ClientConnectionInvocationHandler handler) {
    return (ClientConnection) Proxy.newProxyInstance(ClientConnection.class.getClassLoader(),
        new Class<?>[] {ClientConnection.class}, handler);
  }

  /**
   * A pooled connection goes back to the pool after a call that returned, and is invalidated
   * after a call that threw.
   */
  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    if (pool == null) {
      try {
        synchronized (connection) {
          return method.invoke(connection, args);
        }
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    }
    ClientConnection borrowed;
    try {
      borrowed = pool.borrowConnection();
    } catch (Exception e) {
      throw new KeyTrusteeException("Could not get a connection from the pool", e);
    }
    try {
      Object result = method.invoke(borrowed, args);
      pool.returnConnection(borrowed);
      return result;
    } catch (InvocationTargetException e) {
      pool.invalidateConnection(borrowed);
      throw e.getCause();
    }
  }

  /**
   * The single connection counts as active.
   */
  public int getActiveConnectionCount() {
    return pool == null ? 1 : pool.getNumActive();
  }

  public int getIdleConnectionCount() {
    return pool == null ? 0 : pool.getNumIdle();
  }
}
