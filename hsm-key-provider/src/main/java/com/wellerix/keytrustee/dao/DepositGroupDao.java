package com.wellerix.keytrustee.dao;

import com.wellerix.keytrustee.entity.DepositGroup;
import com.wellerix.keytrustee.entity.DepositGroupAttribute;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.Query;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DAO for deposit groups. It also keeps a local depositGroupId file that names the current group,
 * so a group created later can take over the previous group's keystore ID and metadata blob.
 */
public class DepositGroupDao extends Dao<DepositGroup> {

    private static final Logger LOG = LoggerFactory.getLogger(DepositGroupDao.class);

    public DepositGroupDao(DaoManager daoManager) {
        super(daoManager);
    }

   

    /**
     * Creates a deposit group with the given name. If a deposit group identifier file
     * already exists in the local data directory, the old deposit group named in it is
     * looked up in the metastore and its Thales keystore ID and metadata blob are
     * carried over to the new deposit group. The new name is then written to the file.
     *
     * @param name name of the deposit group to create
     * @param localDatadir local data directory holding the deposit group identifier file
     * @return the created deposit group
     * @throws IOException if the identifier file is empty or names a deposit group missing from the metastore
     */
    public DepositGroup create(String name, String localDatadir) throws IOException {
        // This is reassigned below only when an identifier file exists; otherwise the group is
        // persisted with just its name.
        DepositGroup newDepositGroup = new DepositGroup(name);
        String depositGroupOldName = null;

        File depositGroupIdFile = new File(localDatadir + "/depositGroupId");

        // Check if the Deposit group identifier file exits. If yes, then match the deposit group
        // name on file with the one in the request.
        if (depositGroupIdFile.isFile()) {

            // Reading the deposit group identifier file and getting the value of the deposit group ID.
            // This should not be null or empty. If so, throw and error.
            depositGroupOldName = findAndMoveDiskFile(depositGroupIdFile, localDatadir);

            // From the given name, check if there is a keystore ID associated with it in the DB
            String keyStoreID = getKeyStoreIDfromAttribute(
                    depositGroupOldName, depositGroupIdFile, localDatadir);

            // The old file has already been moved to its dated backup at this point. A missing old
            // group is handled inside getKeyStoreIDfromAttribute, which writes the file back
            // before throwing.
            LOG.info("The value of the Thales keystore ID in the metastore is [{}].", keyStoreID);

            // keyStoreID is null when the old group had no such attribute, and it is stored as is.
            newDepositGroup = updateAttribute("THALES_KEYSTORE_ID", keyStoreID, newDepositGroup);

            // Query into the database and get the metadata blob and attach it to the deposit group
            // thus updating the existing deposit group with the metadata blob.
            newDepositGroup.setMetaBlob(findByName(depositGroupOldName).getMetaBlob());
        }

        // Create the deposit group in the metastore
        DepositGroup createdDepositGroup;
        try {
            createdDepositGroup = super.create(newDepositGroup);
        } catch (RuntimeException e) {
            // The old file has already been moved away, so the old name is written back for the
            // next attempt, as getKeyStoreIDfromAttribute does.
            if (null != depositGroupOldName) {
                writeDepositGroupIdToFile(localDatadir, depositGroupOldName);
            }
            throw e;
        }

        // and write the deposit group name to the deposit group identifier file
        writeDepositGroupIdToFile(localDatadir, createdDepositGroup.getName());

        // The file is written only after the metastore create returns; a failed write fails the
        // create.
        return createdDepositGroup;
    }

    /**
     * Reads the deposit group identifier file and moves it to a dated backup file.
     * @param depositGroupIdFile the deposit group identifier file
     * @param localDatadir local data directory
     * @return old name of deposit group
     */
    private String findAndMoveDiskFile(File depositGroupIdFile, String localDatadir) throws IOException {
        String depositGroupOldName = "";

        try {
            // The backup name is depositGroupId followed by the day, month and two-digit year. A
            // second run on the same day targets the same name, so moveFile throws, the catch logs
            // it, and the file stays where it was.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy");
            File depositGroupIdFileDestination = new File(localDatadir + "/depositGroupId" + sdf.format(new Date()));

            // The whole content, including any trailing newline, becomes the name.
            depositGroupOldName = FileUtils.readFileToString(depositGroupIdFile);
            LOG.info("Found existing deposit group identifier file at [{}] with deposit group name [{}].", depositGroupIdFile.getAbsolutePath(), depositGroupOldName);

            FileUtils.moveFile(depositGroupIdFile, depositGroupIdFileDestination);
        } catch (IOException e) {
            LOG.error("An error occurred while trying to read from the deposit group identifier file. Contact Acme Support.", e);
        }

        // This covers both an empty file and a failed read, because the name starts out as "".
        if (depositGroupOldName.isEmpty()) {
            throw new IOException("The deposit group identifier file is empty. Contact Acme Support.");
        }
    
    return depositGroupOldName;
    }
    
       
    /**
     * Updates a deposit group attribute if it exists; if the deposit group has no
     * attributes at all, sets it as the only attribute with the given key and value
     *
     * @param attributeKey key of the attribute
     * @param attributeValue value to set
     * @param depositGroup deposit group to update
     * @return the updated deposit group
     */
    private DepositGroup updateAttribute(String attributeKey, String attributeValue, DepositGroup depositGroup) {
        // set records whether any existing attribute matched. If attributes exist but none has the
        // key, the group comes back unchanged.
        boolean set = false;

        for (DepositGroupAttribute dga : depositGroup.getAttributes()) {
            LOG.debug("The attributes for the existing deposit group are: {} - {}",
                    dga.getKey(), dga.getValue());

            // There is no break, so every attribute with this key gets the value.
            if (dga.getKey().equals(attributeKey)) {
                dga.setValue(attributeValue);
                set = true;

                LOG.info("Updating the value of deposit group attribute [{}] to [{}].", attributeKey, attributeValue);
            }
        }

        // The loop above cannot set anything when there are no attributes yet,
        // so in that case the attribute is added here
        if (!set && depositGroup.getAttributes().size() == 0) {
            Map<String, String> attribute = new HashMap<>();
            attribute.put(attributeKey, attributeValue);
            depositGroup.setAttributes(attribute);

            LOG.info("Setting the value of deposit group attribute for [{}] as [{}].", attributeKey, attributeValue);
        }

        return depositGroup;
    }    
    

    /**
     *  For the retrieved depositgroup name, end up with its ThalesKeyStoreID value if it exists from the attribute
     * @param depositGroupOldName name of the old deposit group
     * @param depositGroupIdFile the deposit group identifier file
     * @param localDatadir local data directory
     * @return THALES_KEY_STORE_ID String value.
     */
    private String getKeyStoreIDfromAttribute(String depositGroupOldName, File depositGroupIdFile, 
            String localDatadir) throws IOException {

        // A null result means the identifier file names a group that is missing from the
        // metastore.
        DepositGroup depositGroupOld = findByName(depositGroupOldName);
        if (depositGroupOld == null) {
            String message = String.format("Deposit group name %s specified in existing deposit group identifier file %s does not exist in the metastore. Any existing keys may be lost if this inconsistency is not resolved.",
                    depositGroupOldName, depositGroupIdFile.getAbsolutePath());
            LOG.error(message);

            // The caller already moved the file aside, so it is written back with the old name
            // before throwing. The next attempt then finds the same name again.
            writeDepositGroupIdToFile(localDatadir, depositGroupOldName);
            String error = String.format("depositGroup ID file's [%s] value [%s] does not exist in metastore", depositGroupIdFile.getAbsolutePath(), depositGroupOldName);
            throw new IOException(error);
        }

        List<DepositGroupAttribute> result = depositGroupOld.getAttributes();
        // This stays null when no attribute has the key; the first match wins.
        String keyStoreId = null;
        for (DepositGroupAttribute depositGroupAttribute : result) {
            LOG.debug("The attributes for the existing deposit group are: {} - {}",
                    depositGroupAttribute.getKey(), depositGroupAttribute.getValue());

            if ("THALES_KEYSTORE_ID".equals(depositGroupAttribute.getKey())) {
                keyStoreId = depositGroupAttribute.getValue();
                LOG.info("Found Thales keystore ID value [{}] in metastore.", keyStoreId);
                break;
            }
        }    
    
    return keyStoreId;
    }
    
    
   /**
    * writes to the depositgroupidfile with the deposit group name
    * @param localDatadir local data directory
    * @param createdDepositGroupName deposit group name to write
    */
    private void  writeDepositGroupIdToFile(String localDatadir, String createdDepositGroupName) throws IOException {
        File depositGroupIdFile = new File(localDatadir + "/depositGroupId");
        writeValueToFile(createdDepositGroupName, depositGroupIdFile);
    }

    private void writeValueToFile(String createdDepositGroupName, File depositGroupIdFile) throws IOException {
        try {
            FileUtils.writeStringToFile(depositGroupIdFile, createdDepositGroupName);
            LOG.info("Writing deposit group name [{}] to deposit group identifier file at [{}].",
                    createdDepositGroupName, depositGroupIdFile.getAbsolutePath());
        } catch (IOException e) {
            LOG.error("Error in writing depositGroup to file.", e);
            throw e;
        }
    }

    /**
     * This is a unique query: it returns the single match, or null when none matches.
     */
    private DepositGroup queryByName(String query, String name) {
        writeTransaction(name, clazz.getName());
        Query<DepositGroup> qry = getPersistenceManager().newNamedQuery(clazz, query);
        qry.declareParameters("String name");
        qry.setUnique(true);
        qry.compile();
        DepositGroup retVal = (DepositGroup) qry.execute(name);
        return retVal;
    }

    /**
     * Returns null for an unknown name. create calls getMetaBlob on this result only after
     * getKeyStoreIDfromAttribute has thrown for a missing group.
     */
    public DepositGroup findByName(String name) {
        return queryByName("DepositGroup.findByName", name);
    }

    public List<DepositGroupAttribute> getAttributes(final String name) {
        List<DepositGroupAttribute> attributes = new ArrayList<>();
        DepositGroup depositGroup = findByName(name);
        // An unknown name yields an empty list, never null.
        if (null != depositGroup) {
            attributes = depositGroup.getAttributes();
        }
        return attributes;
    }

    
    // Persists changes to the given deposit group.
    public DepositGroup updateDepositGroup(final DepositGroup depositGroup) {
        return super.update(depositGroup);
    }
}
