/*
 * Turns database entities into Avro records for sending: deposits with their key options,
 * attributes and metadata blob, servers with their state, and delete status changes one at a time
 * or as a list. The overloaded convert methods nest, so a delete status change converts its
 * deposit, which in turn converts its key option and blob. Entity Timestamps become
 * epoch-millisecond longs through getTime, so every creation time that is read must be non-null.
 */
package com.wellerix.keytrustee.util;

import clouderakp.avro.Attribute;
import clouderakp.avro.DeleteStatusChange;
import clouderakp.avro.Deposit;
import clouderakp.avro.KeyOption;
import clouderakp.avro.MetaBlob;
import clouderakp.avro.Server;
import clouderakp.avro.ServerState;

import com.wellerix.keytrustee.entity.KeyOptionAttribute;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.AvroRemoteException;

/**
 * Convert the Database entity to Avro form
 *
 */
public class EntityToAvro {

  public static clouderakp.avro.Deposit convert(
      com.wellerix.keytrustee.entity.Deposit deposit) {
    // The positional constructor passes null for three fields. Options and metablob are set below
    // only when the entity has them and otherwise stay null.
    clouderakp.avro.Deposit newDeposit = new clouderakp.avro.Deposit(deposit
        .getUuid(), deposit.getCreateTime().getTime(), deposit.getName(),
        deposit.getContent(), deposit.getUrl(), null, deposit.getState(),
        deposit.getSha512(), deposit.getDescription(), deposit.getType(),
        null, null, deposit.getOriginalCreationTime().getTime());
    if (deposit.getMetaBlob() != null) {
      newDeposit.setMetablob(convert(deposit.getMetaBlob()));
    }
    if (deposit.getKeyOption() != null) {
      newDeposit.setOptions(convert(deposit.getKeyOption()));
    }
    return newDeposit;
  }

  private static KeyOption convert(
      com.wellerix.keytrustee.entity.KeyOption keyOptionFromDeposit) {
    // Attributes are passed as null here and filled on the next line from the converted list; the
    // last argument is also left null.
    KeyOption keyOption = new KeyOption(keyOptionFromDeposit.getUuid(),
        keyOptionFromDeposit.getCreateTime().getTime(), null,
        keyOptionFromDeposit.getState(), keyOptionFromDeposit.getCipher(),
        keyOptionFromDeposit.getDescription(),
        keyOptionFromDeposit.getBitLength(), keyOptionFromDeposit.getVersion(),
        null);
    keyOption.setAttributes(convert(keyOptionFromDeposit.getAttributes()));
    return keyOption;
  }

  /**
   * Keeps the input order, so an empty list gives an empty list; each attribute's createTime must
   * be non-null.
   */
  private static List<Attribute> convert(List<KeyOptionAttribute> attributes) {
    List<Attribute> keyOptiontoSend = new ArrayList<Attribute>();
    for (KeyOptionAttribute attribute : attributes) {
      Attribute newAttribute = new Attribute(attribute.getUuid(), attribute
          .getCreateTime().getTime(), attribute.getState(), attribute.getKey(),
          attribute.getValue());
      keyOptiontoSend.add(newAttribute);
    }
    return keyOptiontoSend;
  }

  private static MetaBlob convert(
      com.wellerix.keytrustee.entity.MetaBlob metablob) {
    MetaBlob metaBlob = new MetaBlob();
    metaBlob.setUuid(metablob.getUuid());
    metaBlob.setCreatetime(metablob.getCreateTime().getTime());
    metaBlob.setName(metablob.getName().toString());
    // wrap shares the entity's byte array instead of copying it, so the record reflects any later
    // change to that array.
    ByteBuffer buffer = ByteBuffer.wrap(metablob.getBlob());
    metaBlob.setBlob(buffer);
    return metaBlob;
  }

  /**
   * The server state is mapped through the enum converter, which can throw AvroRemoteException; a
   * null state stays null.
   */
  public static Server convert(com.wellerix.keytrustee.entity.Server incomingServer)
      throws AvroRemoteException {
    Server newServer = new Server();
    newServer.setHostname(incomingServer.getHostname());
    newServer.setUuid(incomingServer.getUuid());
    newServer.setCreatetime(incomingServer.getCreateTime().getTime());
    newServer.setPort(incomingServer.getPort());
    newServer.setState(convert(incomingServer.getState()));
    return newServer;
  }

  public static DeleteStatusChange convert(
      com.wellerix.keytrustee.entity.DeleteStatusChange change) {
    DeleteStatusChange changeToReturn = new DeleteStatusChange();
    changeToReturn.setUuid(change.getUuid());
    changeToReturn.setDeposit(convert(change.getDeposit()));
    changeToReturn.setOriginalCreationTime(change.getOriginalCreationTime()
        .getTime());
    return changeToReturn;
  }

  /**
   * Converts each entry in order, so the result has the same size as the input; each nested
   * deposit needs its creation times set.
   */
  public static List<DeleteStatusChange> convertStatusChangeToDeleteStatusChange(
      List<com.wellerix.keytrustee.entity.DeleteStatusChange> toBeDeleted) {
    List<DeleteStatusChange> newList = new ArrayList<DeleteStatusChange>();
    for (com.wellerix.keytrustee.entity.DeleteStatusChange deleteStatusChange : toBeDeleted) {
      newList.add(convert(deleteStatusChange));
    }
    return newList;
  }

  /**
   * Maps the three known states by name. A null state returns null, and any other constant throws
   * AvroRemoteException.
   */
  public static ServerState convert(
      com.wellerix.keytrustee.entity.ServerState state)
      throws AvroRemoteException {
    if (state == null) {
      return null;
    }
    switch (state) {
    case NORMAL:
      return ServerState.NORMAL;
    case DEACTIVATED:
      return ServerState.DEACTIVATED;
    case SELF:
      return ServerState.SELF;
    default:
      throw new AvroRemoteException("Unknown enum " + state + " to convert");
    }
  }

}
