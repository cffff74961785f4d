/*
 * Stores and finds Server records through JDO named queries built on the shared persistence
 * manager of the Dao base. Every add path ends in the four-argument addServer with a ServerState:
 * NORMAL with a given UUID, DEACTIVATED or SELF with a generated one. Single-result lookups by
 * UUID or by hostname and port call writeTransaction with the lookup key and class name before
 * querying; the list queries and findSelf do not. The sequence getters turn a missing server or
 * unset sequence into 0.
 */
package com.wellerix.keytrustee.dao;

import com.wellerix.keytrustee.entity.Server;
import com.wellerix.keytrustee.entity.ServerState;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.jdo.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerDao extends Dao<Server> {

  private static final Logger LOG = LoggerFactory.getLogger(ServerDao.class);

  public ServerDao(DaoManager daoManager) {
    super(daoManager);
  }

  public Server addServer(String uuid, String hostname, String messagePort) {
    return addServer(uuid, hostname, messagePort, ServerState.NORMAL);
  }

  public Server addDeactivatedServer(String hostname, String messagePort) {
    return addServer(ClouderaKMSDao.genUuid(), hostname, messagePort, ServerState.DEACTIVATED);
  }

  /**
   * If the base create returns null, checkNotNull throws NullPointerException, so this method
   * never returns null.
   */
  public Server addServer(String uuid, String hostname, String messagePort,
      ServerState state) {
    Server server = new Server(uuid, hostname, messagePort, state);
    Server persistedServer = super.create(server);
    Preconditions.checkNotNull(persistedServer);
    return persistedServer;
  }

  /**
   * The self server has no hostname, and the port is stored as text, e.g. 8080 becomes "8080".
   */
  public Server addSelfServer(int messagePort) {
    return addServer(ClouderaKMSDao.genUuid(), null,
        Integer.toString(messagePort), ServerState.SELF);
  }

  public Server updateServer(Server server) {
    Server updatedServer = super.update(server);
    return updatedServer;
  }

  public Server findSelf() {
    return queryOne("Server.findSelf");
  }

  public List<Server> findActive() {
    return queryMultiple("Server.findActive");
  }

  public List<Server> findOtherActive() {
    return queryMultiple("Server.findOtherActive");
  }

  public List<Server> findByHostname(String hostname) {
    return queryMultiple("Server.findByHostname", hostname);
  }

  /**
   * Parameters are bound by position through executeWithArray with no declareParameters, so each
   * named query must declare its own; with none, an empty array is passed.
   */
  private List<Server> queryMultiple(String query, Object... parameters) {
    Query<Server> qry = getPersistenceManager().newNamedQuery(clazz, query);
    qry.compile();
    List<Server> retVal = (List<Server>) qry.executeWithArray(parameters);
    return retVal;
  }

  /**
   * setUnique makes execute return one Server, or null, instead of a list.
   */
  private Server queryOne(String query) {
    Query<Server> qry = getPersistenceManager().newNamedQuery(clazz, query);
    qry.setUnique(true);
    qry.compile();
    Server retVal = (Server) qry.execute();
    return retVal;
  }

  /**
   * The declared parameter is uuid, so this helper only fits queries keyed on a server UUID.
   */
  private Server queryByName(String query, String name) {
    writeTransaction(name, clazz.getName());
    Query<Server> qry = getPersistenceManager().newNamedQuery(clazz, query);
    qry.declareParameters("String uuid");
    qry.setUnique(true);
    qry.compile();
    Server retVal = (Server) qry.execute(name);
    return retVal;
  }

  private Server queryByHostnameAndPort(final String query, final String hostname, final int portNumber) {
    writeTransaction(hostname, clazz.getName());
    Query<Server> qry = getPersistenceManager().newNamedQuery(clazz, query);
    qry.declareParameters("String hostname, int port");
    qry.setUnique(true);
    qry.compile();
    Server retVal = (Server) qry.execute(hostname, portNumber);
    return retVal;
  }

  public Server findbyUuid(String uuid) {
    return queryByName("Server.findByUUID", uuid);
  }

  public Server findByHostnameAndPort(String hostname, int portNumber) {
    return queryByHostnameAndPort("Server.findByHostnameAndPort", hostname, portNumber);
  }

  /**
   * A missing server and a null sequence both give 0, so callers cannot tell them apart from a
   * stored 0.
   */
  public long getServerDepositSeqNum(String uuid) {
    Server server = queryByName("Server.findByUUID", uuid);
    if (server == null) {
      return 0L;
    }
    long seqNum = (server.getDepositSeq() == null) ? 0L : server.getDepositSeq();
    return seqNum;
  }

  public long getServerStatusChangeSeqNum(String uuid) {
    Server server = queryByName("Server.findByUUID", uuid);
    if (server == null) {
      return 0L;
    }
    long seqNum = (server.getStatusChangeSeq() == null) ? 0L : server.getStatusChangeSeq();
    return seqNum;
  }
}
