/*
 * Rebuilds local entities from Avro records received from a peer: deposits with their key options
 * and optional metadata blob, deposit-group attributes, and delete status changes. The overloaded
 * convert methods call one another, so a delete status change converts its deposit, which in turn
 * converts its key option and blob. Nullable text goes through a helper that turns null into an
 * empty string.
 */
package com.wellerix.keytrustee.util;

import clouderakp.avro.Attribute;
import clouderakp.avro.DepositGroup;

import com.wellerix.keytrustee.entity.DeleteStatusChange;
import com.wellerix.keytrustee.entity.Deposit;
import com.wellerix.keytrustee.entity.DepositGroupAttribute;
import com.wellerix.keytrustee.entity.KeyOption;
import com.wellerix.keytrustee.entity.KeyOptionAttribute;
import com.wellerix.keytrustee.entity.MetaBlob;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Pseudo - reverse of the class {@link EntityToAvro} Convert whatever has come
 * from Avro to entity classes
 *
 */
public class AvroToEntity {

  /**
   * Maps a null CharSequence to an empty string and anything else to its toString, so nullable
   * Avro text never reaches the entity setters as null.
   */
  private static String convert(CharSequence uuid) {
    if (uuid == null) {
      return "";
    }
    return uuid.toString();
  }

  public static Deposit convert(clouderakp.avro.Deposit deposit) {
    Deposit newDeposit = new Deposit(convert(deposit.getUuid()));
    newDeposit.setName(convert(deposit.getName()));
    // getContent is dereferenced before the null-mapping helper runs, so the incoming content must
    // be non-null.
    newDeposit.setContent(convert(deposit.getContent().toString()));
    newDeposit.setState(deposit.getState());
    newDeposit.setSha512(convert(deposit.getSha512()));
    newDeposit.setDescription(convert(deposit.getDescription()));
    newDeposit.setOriginalCreationTime(new Timestamp(deposit
        .getOriginalCreationTime()));
    // Options are converted with no null check, so every incoming deposit must carry them; only
    // the metablob below is optional.
    KeyOption keyOption = convert(deposit.getOptions());
    newDeposit.setKeyOption(keyOption);
    if (deposit.getMetablob() != null) {
      MetaBlob metaBlob = convert(deposit.getMetablob());
      newDeposit.setMetaBlob(metaBlob);
    }
    return newDeposit;
  }

  /**
   * ByteBuffer.array() hands over the buffer's whole backing array rather than a copy of its
   * remaining bytes, so the entity shares that array.
   */
  private static MetaBlob convert(clouderakp.avro.MetaBlob metablob) {
    MetaBlob metaBlob = new MetaBlob(convert(metablob.getName()), metablob
        .getBlob().array());
    metaBlob.setUuid(convert(metablob.getUuid()));
    return metaBlob;
  }

  private static KeyOption convert(clouderakp.avro.KeyOption options) {
    KeyOption keyOption = new KeyOption();
    List<KeyOptionAttribute> attributeList = new ArrayList<KeyOptionAttribute>();
    List<Attribute> attributes = options.getAttributes();
    // Each Avro attribute becomes a KeyOptionAttribute in the same order; an empty list yields an
    // empty attribute list.
    for (Attribute attribute : attributes) {
      KeyOptionAttribute newAttribute = new KeyOptionAttribute(
          convert(attribute.getKey()), convert(attribute.getValue()));
      newAttribute.setUuid(convert(attribute.getUuid()));
      attributeList.add(newAttribute);
    }
    keyOption.setUuid(convert(options.getUuid()));
    keyOption.setAttributes(attributeList);
    keyOption.setCipher(convert(options.getCipher()));
    keyOption.setDescription(convert(options.getDescription()));
    keyOption.setBitLength(options.getBitlength());
    keyOption.setState(options.getState());
    keyOption.setVersion(options.getVersion());
    return keyOption;
  }

  /**
   * Reads only the group's attribute map and returns it as a flat list of key/value entities in
   * the map's key iteration order; every value must be non-null because toString is called on it.
   */
  public static List<DepositGroupAttribute> convert(
      DepositGroup depositGroupFromPeer) {
    Map<CharSequence, CharSequence> depositGroupAttributesFromPeer = depositGroupFromPeer
        .getAttributes();
    List<DepositGroupAttribute> depositGroupAttributesToStoreInDb = new ArrayList<DepositGroupAttribute>(
        depositGroupAttributesFromPeer.size());

    for (CharSequence key : depositGroupAttributesFromPeer.keySet()) {
      CharSequence value = depositGroupAttributesFromPeer.get(key);
      DepositGroupAttribute newAttr = new DepositGroupAttribute(
          key.toString(), value.toString());
      depositGroupAttributesToStoreInDb.add(newAttr);
    }
    return depositGroupAttributesToStoreInDb;
  }

  public static DeleteStatusChange convert(
      clouderakp.avro.DeleteStatusChange change) {
    DeleteStatusChange dsc = new DeleteStatusChange();
    dsc.setUuid(convert(change.getUuid()));
    // The nested deposit goes through the full deposit conversion, so its options must be present
    // too.
    dsc.setDeposit(convert(change.getDeposit()));
    dsc.setOriginalCreationTime(new Timestamp(change
        .getOriginalCreationTime()));
    return dsc;
  }

}
