package com.wellerix.keytrustee;

import com.wellerix.keytrustee.impl.ClientFactoryImpl;
import com.wellerix.keytrustee.impl.FileTokenStore;
import com.wellerix.keytrustee.util.Environment;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.Cipher;
import javax.xml.ws.http.HTTPException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.crypto.key.KeyProvider;
import org.apache.hadoop.crypto.key.KeyProviderFactory;
import org.apache.hadoop.security.Groups;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.authorize.AuthorizationException;

/**
 * KeyProvider implementation that stores keys as deposits on a KeyTrustee server.
 *
 * Registers the client with the server if needed, and creates, reads, rolls,
 * deletes, undeletes, purges and migrates keys.
 */
public class TrusteeKeyProvider extends KeyProvider {
    
    public static final String SCHEME_NAME = "keytrustee";
    
    /**
     * Compared with String.contains against a deposit's state, so any state text that contains
     * this word counts as enabled.
     */
    public static final String DEPOSIT_STATE_ENABLED = "Enabled";
    
    /**
     * Reserved metadata keys, written on every version and removed again by getMetadata before
     * caller attributes are exposed.
     */
    public static final String BIT_LENGTH_ATTRIBUTE = "_keytrustee_bit_length";
    public static final String CIPHER_ATTRIBUTE = "_keytrusteecipher";
    public static final String DESCRIPTION_ATTRIBUTE = "_keytrusteedescription";
    public static final String VERSIONS_ATTRIBUTE = "_keytrusteeversions";
    public static final String CREATED_ATTRIBUTE = "_keytrusteecreated";
    
    private static final Log LOG = LogFactory.getLog(TrusteeKeyProvider.class);
    
    private static final DepositSearch QUERY_ALL_DEPOSITS = new DepositSearch.Builder().build(); 
    private static final DepositSearch QUERY_ALL_ENABLED_DEPOSITS = new DepositSearch.Builder().enabled(true).build(); 

    private final File keyTrusteeConfDir;
    private final ClientConnection keyTrusteeConnectionProxy;
    private final boolean useKeyTrusteeConnectionPool;
    /**
     * When false, single server calls take no lock, and only createKey, both rollNewVersion
     * methods, delete, undelete and migrateKeys serialize on the write lock. When true, every
     * server read and write also takes the read or write lock.
     */
    private final boolean strongLocking;
    private final Lock readLock;
    private final Lock writeLock;

    private FileTokenStore tokenStore = null;

    Environment env;
    private URI[] uris;
    private Groups groupsMapping;

    public TrusteeKeyProvider(URI uri, Configuration conf) throws IOException {
        this(null, uri, conf);
    }

    public TrusteeKeyProvider(Environment env, URI uri, Configuration conf) throws IOException {
        super(conf);
        TrusteeKeyProviderConfiguration tkpConfig = new TrusteeKeyProviderConfiguration(env, uri, conf);

        boolean isNewClientSetup = false;
        uris = tkpConfig.getSpecifiedProviderURIs();
        keyTrusteeConfDir = tkpConfig.getKeyTrusteeConfDir();
        groupsMapping = Groups.getUserToGroupsMappingService(conf);

        int maxKeyLength = -1;
        try {
            maxKeyLength = Cipher.getMaxAllowedKeyLength("AES");
        } catch (NoSuchAlgorithmException e) {
            throw new Error("No support for AES algorithm. Unexpected.");
        }
        
        // A maximum key length of 128 or less means the restricted JCE policy is in force.
        // Construction then stops with an Error, which handlers for IOException do not catch.
        if(maxKeyLength <= 128) {
            throw new Error("Max key length is: " + maxKeyLength + ". JCE Unlimited Strength Policy files are not detected. JCE Unlimited Strength policy files are required to use Trustee key provider.");
        }
        
        // Must run first, because updateClientConfiguration and getConnection both open the client
        // configuration that this step creates or registers in keyTrusteeConfDir.
        createInitialClient(tkpConfig, isNewClientSetup);

        // if the client configuration can't be updated, keep going with the existing settings instead of exiting
        try {
          // Only KeyTrusteeException is tolerated here; an IOException from opening or saving the
          // configuration still aborts construction.
          updateClientConfiguration(tkpConfig, new ClientFactoryImpl());
        } catch (KeyTrusteeException e) {
          if(LOG.isErrorEnabled()) {
            LOG.error("Attempt to verify and/or update client security settings failed. Continuing with existing settings.");
          }
        }

        useKeyTrusteeConnectionPool = tkpConfig.isUseKeyTrusteeConnectionPool();

        strongLocking = tkpConfig.isStrongLocking();

        try {
            // Both branches wrap their target in the same proxy type, which getIdleConnectionCount
            // and getActiveConnectionCount cast back to.
            if(useKeyTrusteeConnectionPool == false) {
                // No connection pooling
                ClientConnection keyTrusteeConnection = getConnection(new ClientFactoryImpl());
                keyTrusteeConnectionProxy = ClientConnectionInvocationHandler.createClientConnection(keyTrusteeConnection);
            } else {
                // Client connection pooling
                TrusteeClientConnectionPool keyTrusteeConnectionPool = initializeConnectionPool(keyTrusteeConfDir, tkpConfig);
                keyTrusteeConnectionProxy = ClientConnectionInvocationHandler.createClientConnection(keyTrusteeConnectionPool);
            }
        } catch(KeyTrusteeException e) {
            sendDebugInformationToLog("TrusteeKeyProvider(Environment, URI, Configuration)", e);
            throw new IOException("Could not open KeyTrustee client.", e);
        }

        // Fair mode grants the lock in arrival order, so a steady stream of reads cannot starve
        // the write lock taken by the create, roll, delete and migrate operations.
        ReadWriteLock lock = new ReentrantReadWriteLock(true);
        readLock = lock.readLock();
        writeLock = lock.writeLock();

        if(LOG.isDebugEnabled()) {
            LOG.debug("keytrustee conf dir: " + keyTrusteeConfDir);
        }
    }

    private void createInitialClient(TrusteeKeyProviderConfiguration tkpConfig, boolean isNewClientSetup) throws IOException {
        ClientFactory keyTrusteeClientFactory = new ClientFactoryImpl();
        try {
            // Registration runs when no client configuration exists, or when one exists but its
            // server does not report it as registered.
            if(!keyTrusteeClientFactory.clientExists(keyTrusteeConfDir) || isRegistered(keyTrusteeClientFactory, keyTrusteeConfDir) == false){
                int keyLength = tkpConfig.getKeyLength();
                ClientInfo keyTrusteeClient;

                // System properties are JVM-wide, so this timeout value is visible to all code in
                // the process. It is set before the client is opened or created.
                System.setProperty("TRUSTEE_API_READ_TIMEOUT", String.valueOf(tkpConfig.getHttpReadConnectionTimeout()));
                
                if(keyTrusteeClientFactory.clientExists(keyTrusteeConfDir)) {
                    keyTrusteeClient = keyTrusteeClientFactory.openClient(keyTrusteeConfDir);
                } else {
                    keyTrusteeClient = keyTrusteeClientFactory.createNewClient(KeyLength.of(keyLength), keyTrusteeConfDir);
                    isNewClientSetup = true;
                }

                TrusteeKeyProviderConfiguration.Register register = tkpConfig.getRegisterCommand().invoke();
                // Validates the register command before any of its values are used.
                register.invariant();

                try {
                    FailoverServerInfo.Builder builder = new FailoverServerInfo.Builder()
                            .hostnames(Arrays.asList(register.getHostnames()))
                            .setRoundRobin(register.isRoundRobin())
                            .certificate(register.getCertPath())
                            .sslInsecure(register.isInsecure())
                            .protocol(register.getProtocol())
                            .tokenSync(register.isTokenSync());

                    // Optional ports are passed to the builder only when a value was given.
                    if (null != register.getHkpPort()) {
                        builder.hkpPort(register.getHkpPort());
                    }

                    if (null != register.getKtsPort()) {
                        builder.ktsPort(register.getKtsPort());
                    }

                    if (null != register.getHkpSsl()) {
                        builder.singleServerPort(register.getHkpSsl());
                    }

                    FailoverServerInfo serverInfo = builder.build();

                    ClientConnection conn = register.isTokenSync()
                            ? keyTrusteeClientFactory.connect(keyTrusteeClient, serverInfo, new FileTokenStore(keyTrusteeConfDir, serverInfo))
                            : keyTrusteeClientFactory.connect(keyTrusteeClient, serverInfo);

                    // Activation and saving happen only with a non-empty org. Without one, a
                    // connection is opened, but the client is neither activated nor saved here.
                    if (null != register.getOrg() && !register.getOrg().isEmpty()) {
                        ActivationRequest activationRequest = new ActivationRequest.Builder()
                                .org(register.getOrg())
                                .auth(register.getAuth())
                                .cert(register.getCertPath())
                                .build();

                        conn.registerAndActivate(activationRequest);

                        keyTrusteeClient.saveConfig(keyTrusteeConfDir);
                    }
                } catch (Exception e) {
                    if (isNewClientSetup) {
                        TrusteeKeyProvider.removeConfDir(keyTrusteeConfDir);
                    }
                    throw new IOException(e);
                }
            }
        } catch(KeyTrusteeException e) {
            sendDebugInformationToLog("createInitialClient", e);
            throw new IOException("TrusteeKeyProvider initialization failed.", e);
        }
    }

    /**
     * Get the Keytrustee client connection object as configured by the factory object.
     * 
     * @return client connection object
     */
    private ClientConnection getConnection(ClientFactory keyTrusteeClientFactory) throws KeyTrusteeException, IOException {
        ClientInfo keyTrusteeClient = keyTrusteeClientFactory.openClient(keyTrusteeConfDir);
        ServerInfo keyTrusteeServer = keyTrusteeClient.getServerInfo();
        ClientConnection keyTrusteeConnection = null;
        // The tokenStore field is set only for token-sync servers and stays null otherwise.
        if (keyTrusteeServer.isTokenSync()) {
            tokenStore = new FileTokenStore(keyTrusteeConfDir, keyTrusteeServer);
            keyTrusteeConnection = keyTrusteeClientFactory.connect(keyTrusteeClient, keyTrusteeServer, tokenStore);
        } else {
            keyTrusteeConnection = keyTrusteeClientFactory.connect(keyTrusteeClient, keyTrusteeServer);
        }
        return keyTrusteeConnection;
    }

    /**
     * Update keyTrusteeClient config based on runtime configuration and save it if it changed.
     */
    private void updateClientConfiguration(TrusteeKeyProviderConfiguration tkpConfig, ClientFactory keyTrusteeClientFactory) throws KeyTrusteeException, IOException {
        ClientInfo keyTrusteeClient = keyTrusteeClientFactory.openClient(keyTrusteeConfDir);
        boolean updatedClientConfig = tkpConfig.updateClientConfiguration(keyTrusteeClient);
        if(updatedClientConfig) {
            keyTrusteeClient.saveConfig(keyTrusteeConfDir);
            if(LOG.isWarnEnabled()) {
                LOG.warn("Client configuration has been updated in the keytrustee client configuration at " + keyTrusteeConfDir);
            }
        }
    }
    
    public KeyVersion createKey(String name, byte[] material, Options options) throws IOException {
        if(LOG.isDebugEnabled()) {
            LOG.debug("Entering createKey method.");
        }
        
        Preconditions.checkNotNull(name, "Null name passed to createKey.");
        Preconditions.checkNotNull(material, "Null material passed to createKey.");
        Preconditions.checkNotNull(options, "Null options passed to createKey.");
        
        try {
            // The existence check and the put run under one write lock, so two creates of the same
            // name through this provider cannot both pass the check. The check includes disabled
            // versions, so a deleted but unpurged name also blocks creation.
            writeLock.lock();
            KeyExistsResult keyExistsResult = keyExists(name);
            if(keyExistsResult.isExisting()) {
                String message = new StringBuilder().append("Key with name \"").append(name).append("\"").append(" already exists in \"").append(this).append(". ").toString();
                String detail = keyExistsResult.getReason();
                throw new DuplicateKeyException(message + detail);
            }
            
            Deposit deposit = createHandleDeposit(name, material, options);
            String versionName = null;
            try {
                versionName = putDeposit(deposit);
            } catch (KeyTrusteeException e) {
                sendDebugInformationToLog("createKey", e);
                throw new IOException("Creation of key named " + name + " failed.", e);
            }
            return new KeyTrusteeKeyVersion(name, versionName, material);
        } finally {
            writeLock.unlock();
            if(LOG.isDebugEnabled()) {
                LOG.debug("Exiting createKey method.");
            }
        }
    }

    public KeyVersion getCurrentKey(String name) throws IOException {
        if(LOG.isDebugEnabled()) {
            LOG.debug("Entering getCurrentKey method.");
        }
        Preconditions.checkNotNull(name, "Null name passed to getCurrentKey.");

        // Returns null both when the server reports the key missing and when the key has no
        // enabled versions.
        KeyVersion keyVersion = null;
        try {
            List<KeyVersion> keyVersions = getKeyVersions(name);
            if(!keyVersions.isEmpty()) {
                keyVersion = keyVersions.get(0);
            }
        } catch(KeyNotFoundException e) {
            // return null
        } finally {
            if(LOG.isDebugEnabled()) {
                LOG.debug("Exiting getCurrentKey method.");
            }
        }
        return keyVersion;
    }

    public KeyVersion getKeyVersion(String versionName) throws IOException {
        if(LOG.isDebugEnabled()) {
            LOG.debug("Entering getKeyVersion method.");
        }
        Preconditions.checkNotNull(versionName, "Null versionName passed to getKeyVersion.");

        byte[] material = null;
        Request request = createDepositRequest(versionName);
        String name = null;
        boolean readLocked = false;
        try {
            // The read lock covers only the server call. The flag lets the finally block release
            // it only when the call threw while the lock was still held.
            if(strongLocking) {
                readLock.lock();
                readLocked = true;
            }
            DepositRelease depositRelease = keyTrusteeConnectionProxy.get(request);
            if(strongLocking) {
                readLock.unlock();
                readLocked = false;
            }
            AnnotatedDepositRelease annotatedRelease = convert(depositRelease);
            material = IOUtils.toByteArray(depositRelease.getContents());
            name = annotatedRelease.getHandle();
        } catch(KeyTrusteeException e) {
            sendDebugInformationToLog("getKeyVersion", e);
            checkForKeyNotFound(versionName, e);
            throw new IOException("Key retrieval failed.", e);
        } catch(TimeoutException e) {
            throw new IOException("Key retrieval timed out.", e);
        } finally {
            if(readLocked) {
                readLock.unlock();
            }
            if(LOG.isDebugEnabled()) {
                LOG.debug("Exiting getKeyVersion method.");
            }
        }
        return new KeyTrusteeKeyVersion(name, versionName, material);
    }

    public List<KeyVersion> getKeyVersions(String name) throws IOException {
        if(LOG.isDebugEnabled()) {
            LOG.debug("Entering getKeyVersions method.");
        }
        
        Preconditions.checkNotNull(name, "Null name passed to getKeyVersions.");

        if(LOG.isDebugEnabled()) {
            LOG.debug("Exiting getKeyVersions method.");
        }

        return getKeyVersions(name, true);
    }
        
    /**
     * With enabledOnly true, one request fetches every enabled deposit of the handle with its
     * contents. With false, a search lists all deposits of the handle and contents are fetched one
     * by one, only for enabled ones. A 404 surfaces as KeyNotFoundException, not as an empty list.
     */
    private List<KeyVersion> getKeyVersions(String name, boolean enabledOnly) throws IOException {
        List<KeyVersion> keyVersionList = new ArrayList<KeyVersion>(0);
        boolean readLocked = false;
        try {
            Collection<DepositInfo> deposits = getHandleDeposits(name, enabledOnly);
            List<DepositInfo> depositList = new ArrayList<DepositInfo>(deposits);
            // Keeps the server's order. getCurrentKey takes the first entry as the current
            // version, and no sorting happens here.
            Set<KeyVersion> keyVersions = new LinkedHashSet<KeyVersion>(depositList.size());
            Iterator<DepositInfo> iterator = depositList.iterator();

            if(enabledOnly) {
                while(iterator.hasNext()) {
                    // The cast holds because, on the enabled-only path, getHandleDeposits returns
                    // only converted AnnotatedDepositRelease objects.
                    AnnotatedDepositRelease annotatedDeposit = (AnnotatedDepositRelease) iterator.next();
                    String uuid = annotatedDeposit.getUuid();
                    byte[] material = IOUtils.toByteArray(annotatedDeposit.getContents());
                    KeyVersion keyVersion = new KeyTrusteeKeyVersion(name, uuid, material);
                    keyVersions.add(keyVersion);
                }
            } else {
                while(iterator.hasNext()) {
                    DepositInfo deposit = iterator.next();
                    String uuid = deposit.getUuid();
                    byte[] material = null;

                    // material is only fetched for enabled deposits; disabled ones keep null material
                    if(deposit.getState().contains(DEPOSIT_STATE_ENABLED)) {
                        Request request = createDepositRequest(uuid);
                        if(strongLocking) {
                            readLock.lock();
                            readLocked = true;
                        }
                        DepositRelease depositRelease = keyTrusteeConnectionProxy.get(request);
                        if(strongLocking) {
                            readLock.unlock();
                            readLocked = false;
                        }
                        material = IOUtils.toByteArray(depositRelease.getContents());
                    }
                    // A null material here marks a disabled version. keyExists and
                    // toggleKeyEnabledStatus depend on that meaning.
                    KeyVersion keyVersion = new KeyTrusteeKeyVersion(name, uuid, material);
                    keyVersions.add(keyVersion);
                }
            }
            keyVersionList = new ArrayList<KeyVersion>(keyVersions);
        } catch (KeyTrusteeException e) {
            sendDebugInformationToLog("getKeyVersions", e);
            checkForKeyNotFound(name, e);
            throw new IOException("Retrieval of keys named " + name + " failed.", e);
        } catch(TimeoutException e) {
            throw new IOException("Retrieval of keys named " + name + " timed out.", e);
        } finally {
            if(readLocked) {
                readLock.unlock();
            }
        }
        return keyVersionList;
    }

    public KeyVersion rollNewVersion(String name, byte[] material) throws IOException {
        if(LOG.isDebugEnabled()) {
            LOG.debug("Entering rollNewVersion(String,byte[]) method.");
        }

        Preconditions.checkNotNull(name, "Null name passed to rollNewVersion.");
        Preconditions.checkNotNull(material, "Null material passed to rollNewVersion.");

        try {
            // Held across the lookup, the metadata read and the put, so no other write on this
            // provider interleaves. Under strong locking, getKeyVersions and putDeposit take the
            // read or write lock again. The holder of the write lock may reacquire both, so the
            // nesting does not block.
            writeLock.lock();
            List<KeyVersion> keyVersions = getKeyVersions(name);
            // Only enabled versions count, so a deleted key cannot be rolled until it is
            // undeleted.
            if(keyVersions.size() < 1) {
                throw new KeyNotFoundException("Key with name " + name + " not found in " + this);
            }

            // Get existing metadata so it carries over to the new version
            Metadata metadata = getMetadata(name);

            Deposit deposit = createHandleDeposit(name, material, metadata);
            String versionName = null;
            try {
                versionName = putDeposit(deposit);
            } catch (KeyTrusteeException e) {
                sendDebugInformationToLog("rollNewVersion(String,byte[])", e);
                throw new IOException("New version of key named " + name + " could not be rolled.", e);
            }
            return new KeyTrusteeKeyVersion(name, versionName, material);
        } finally {
            writeLock.unlock();
            if(LOG.isDebugEnabled()) {
                LOG.debug("Exiting rollNewVersion(String,byte[]) method.");
            }
        }
    }

    public KeyVersion rollNewVersion(String name) throws NoSuchAlgorithmException,IOException {
        if(LOG.isDebugEnabled()) {
            LOG.debug("Entering rollNewVersion(String) method.");
        }
        
        Preconditions.checkNotNull(name, "Null name passed to rollNewVersion.");

        KeyVersion keyVersion;
        boolean readLocked = false;
        try {
            readLock.lock();
            readLocked = true;
            List<KeyVersion> keyVersions = getKeyVersions(name);
            if(keyVersions.size() < 1) {
                throw new KeyNotFoundException("Key with name " + name + " not found in " + this);
            }
            // Released before calling the parent, because the parent generates new material and
            // calls rollNewVersion(String, byte[]), which takes the write lock. A
            // ReentrantReadWriteLock cannot upgrade a read lock, so holding it here would block
            // this thread forever. Another writer may roll or delete the key between the check
            // above and the parent call.
            readLock.unlock(); /** execute parent method outside of lock */
            readLocked = false;
            keyVersion = super.rollNewVersion(name);
        } finally {
            if(readLocked) {
                readLock.unlock();
            }
            if(LOG.isDebugEnabled()) {
                LOG.debug("Exiting rollNewVersion(String) method.");
            }
        }
        return keyVersion;
    }

    public List<String> getKeys() throws IOException {
        if(LOG.isDebugEnabled()) {
            LOG.debug("Entering getKeys method.");
        }
        
        List<String> handleList = new ArrayList<String>();
        try { 
            Set<String> handles = new HashSet<String>();
            Collection<DepositInfo> deposits = getAllDeposits();
            Iterator<DepositInfo> iterator = deposits.iterator();
            while(iterator.hasNext()) { 
                DepositInfo deposit = iterator.next();
                String handle = deposit.getHandle();
                // Deposits without a handle are not keys and are skipped. The HashSet drops
                // handles repeated across versions, so the returned order is unspecified.
                if( (null == handle) || (handle.equals("")) ) {
                    continue;
                }
                handles.add(handle);
            }
            handleList = new ArrayList<String>(handles);
        } catch (KeyTrusteeException e) {
            sendDebugInformationToLog("getKeys", e);
            throw new IOException("Retrieval of all keys failed.", e);
        }

        if(LOG.isDebugEnabled()) {
            LOG.debug("Exiting getKeys method.");
        }

        return handleList;
    }

    public Metadata getMetadata(String name) throws IOException {
        if(LOG.isDebugEnabled()) {
            LOG.debug("Entering getMetadata method.");
        }
        
        Preconditions.checkNotNull(name, "Null name passed to getMetadata.");

        Metadata meta = null;
        try {
            boolean enabledOnly = true;
            Collection<DepositInfo> deposits = getHandleMetadata(name, enabledOnly);
            // Metadata comes from the first deposit the server returns; later deposits are not
            // read.
            if (deposits.size() > 0) {
                Iterator<DepositInfo> iterator = deposits.iterator();
                DepositInfo deposit = iterator.next();
                Map<String,String> metaMap = deposit.getMeta();
                String cipher = metaMap.remove(CIPHER_ATTRIBUTE);
                // The reserved attributes are removed so that the map handed to the metadata holds
                // only caller attributes. A deposit without the bit-length or versions attribute
                // fails in parseInt with NumberFormatException.
                int bitLength = Integer.parseInt(metaMap.remove(BIT_LENGTH_ATTRIBUTE));
                String description = metaMap.remove(DESCRIPTION_ATTRIBUTE);
                Date created = new Date();
                try { 
                    // Parses the layout that Date.toString produces: day name, month name, day,
                    // time, zone, year. Locale.ENGLISH keeps the day and month names fixed
                    // whatever the JVM default locale is, matching how the value was written.
                    created = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.ENGLISH).parse(metaMap.remove(CREATED_ATTRIBUTE));
                } catch (ParseException e) {
                    throw new IOException("Could not parse stored date for " + name, e);
                }
                int versions = Integer.parseInt(metaMap.remove(VERSIONS_ATTRIBUTE));
                meta = new KeyTrusteeMetadata(cipher, bitLength, description, metaMap, created, versions);
            }
        } catch(KeyTrusteeException e) {
            if(LOG.isDebugEnabled()) {
                LOG.debug("getMetadata threw KeyTrusteeException. Possibly expected. If unexpected an IOException will be thrown.");
            }

            // A missing key gives null metadata, as KeyProvider callers expect. Any other server
            // failure becomes an IOException.
            try {
                checkForKeyNotFound(name, e);
            } catch(KeyNotFoundException e2) {
                return meta;
            }
            throw new IOException("Could not retrieve metadata for " + name, e);
        }
            
        if(LOG.isDebugEnabled()) {
            LOG.debug("Exiting getMetadata method.");
        }
        return meta;
    }

    public void deleteKey(String name) throws IOException {
        if(LOG.isDebugEnabled()) {
            LOG.debug("Entering deleteKey method. Will exit from toggleKeyEnabledStatus.");
        }
        toggleKeyEnabledStatus(Preconditions.checkNotNull(name, "Null name passed to deleteKey."), false);
    }

    public void unDeleteKey(String name) throws IOException {
        if(LOG.isDebugEnabled()) {
            LOG.debug("Entering unDeleteKey method. Will exit from toggleKeyEnabledStatus.");
        }
        toggleKeyEnabledStatus(Preconditions.checkNotNull(name, "Null name passed to unDeleteKey."), true);
    }
    public void purgeKey(String name) throws IOException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Entering purgeKey method.");
        }
        
        Preconditions.checkNotNull(name, "Null name passed to purge key.");

        // Every version, enabled or disabled, is purged with one request each. If a request fails,
        // versions purged before it stay purged. An empty list purges nothing and raises no error.
        List<KeyVersion> keyVersions = getKeyVersions(name, false);
        Iterator<KeyVersion> keyVersionIterator = keyVersions.iterator();
        while (keyVersionIterator.hasNext()) {
            KeyVersion keyVersion = keyVersionIterator.next();
            String uuid = keyVersion.getVersionName();
            boolean writeLocked = false;
            try {
                // Under strong locking the write lock covers each purge call, not the whole loop.
                if(strongLocking) {
                    writeLock.lock();
                    writeLocked = true;
                }
                keyTrusteeConnectionProxy.purge(new String[] { uuid });
                if(strongLocking) {
                    writeLock.unlock();
                    writeLocked = false;
                }
            } catch (KeyTrusteeException e) {
                sendDebugInformationToLog("purgeKey", e);
                throw new IOException("Purge of key(s) named " + name + " failed.", e);
            } finally {
                if(writeLocked) {
                    writeLock.unlock();
                }
                if(LOG.isDebugEnabled()) {
                    LOG.debug("Exiting purgeKey method. Will exit from toggleKeyEnabledStatus.");
                }
            }
        }
    }
    
    public void migrateKeys(KeyProvider provider) throws IOException {
        if(LOG.isDebugEnabled()) {
            LOG.debug("Entering migrateKeys method.");
        }
        /** iterate over all keys and versions in origin provider */
        List<String> keyNames = provider.getKeys();
        List<String> summaryMessages = new ArrayList<String>();
        for(String keyName : keyNames) {
            List<KeyVersion> keyVersions = provider.getKeyVersions(keyName);
            KeyProvider.Metadata metadata = provider.getMetadata(keyName);

            try {
                // Source keys, versions and metadata are read before this lock is taken. The lock
                // covers only the checks and puts against this provider, one key at a time.
                writeLock.lock();

                /** get existing key versions from this provider and perform pre-migration checks */
                List<KeyVersion> existingKeyVersions = getKeyVersions(keyName);
                KeyProvider.Metadata existingMetadata = getMetadata(keyName);
                List<KeyVersion> vettedKeyVersions = checkKeyVersions(keyVersions, existingKeyVersions, metadata, existingMetadata, summaryMessages);

                /** iterate over vetted key versions and migrate */
                for(KeyVersion keyVersion : vettedKeyVersions) {
                    String name = keyVersion.getName();
                    String versionName = keyVersion.getVersionName();
                    byte[] material = keyVersion.getMaterial();
                    migrateKey(name, material, metadata, versionName);
                }
            } finally {
                writeLock.unlock();
            }
        }
        // Failures are only logged. The method still returns normally when some versions were
        // skipped with differing material.
        if(summaryMessages.size() > 0) {
            if(LOG.isErrorEnabled()) {
                LOG.error("Summary of migration failures ( " + summaryMessages.size() + " ).");
                LOG.error("----------------------------------------");
                for(String message : summaryMessages) {
                    LOG.error(message);
                    LOG.error(System.getProperty("line.separator"));
                }
            }
        }
        if(LOG.isDebugEnabled()) {
            LOG.debug("Exiting migrateKeys method.");
        }
    }
    
    public URI[] getSpecifiedProviderURIs() {
        return uris;
    }
    
    /**
     * Check if a key exists, whether enabled or disabled.
     *
     * @return KeyExistsResult
     */
    public KeyExistsResult keyExists(String name) throws IOException {
        if(LOG.isDebugEnabled()) {
            LOG.debug("Entering keyExists method.");
        }
        
        Preconditions.checkNotNull(name, "Null name passed to keyExists.");

        // Disabled versions count as existing. The reason text depends on whether the first
        // version carries material, that is, whether it is enabled.
        List<KeyVersion> keyVersions = getKeyVersions(name, false);
        String reason = "Key does not exist.";

        if(keyVersions.size() > 0) {
            reason = "Key exists and is active.";
            KeyVersion keyVersion = keyVersions.get(0);
            byte[] material = keyVersion.getMaterial();
            if(null == material) {
                reason = "Key exists but has been disabled. Use undelete to enable.";
            }
            if(LOG.isDebugEnabled()) {
                LOG.debug("Exiting keyExists method.");
            }

            return new KeyExistsResult(true, reason);
        }

        if(LOG.isDebugEnabled()) {
            LOG.debug("Exiting keyExists method.");
        }

        return new KeyExistsResult(false, reason);
    }

    /**
     * Every change is sent to the server in the call that makes it, so nothing is buffered here.
     */
    public void flush() throws IOException {
        /** Intentionally empty. Method signature required. */
    }

    private KeyVersion migrateKey(String name, byte[] material, Metadata metadata, String oldVersionName) throws IOException {
        Preconditions.checkNotNull(name, "Null name passed to migrateKey.");
        Preconditions.checkNotNull(material, "Null material passed to migrateKey.");
        Preconditions.checkNotNull(metadata, "Null metadata passed to migrateKey.");

        try {
            List<KeyVersion> existingKeyVersions = getKeyVersions(name);
            int versions = existingKeyVersions.size();
            if(LOG.isInfoEnabled()) {
                LOG.info("Number of existing key versions named " + name + ": " + versions);
            }
            Deposit deposit = migrateHandleDeposit(name, material, metadata, oldVersionName, versions);
            String versionName = null;
            try {
                versionName = putDeposit(deposit);
            } catch (KeyTrusteeException e) {
                sendDebugInformationToLog("migrateKey", e);
                throw new IOException("Migration of key named " + name + " failed.", e);
            }
            if(LOG.isInfoEnabled()) {
                LOG.info("Migrated key named " + name + ". New version name: " + versionName + ". Old version name: " + oldVersionName + ".");
            }
            return new KeyTrusteeKeyVersion(name, versionName, material);
        } finally {
        }
    }

    /**
     * Create a deposit with the original UUID in the metdata so we know if it's already been migrated or not.
     */
    private Deposit migrateHandleDeposit(String name, byte[] material, Metadata metadata, String originalVersionName, int versionCount) {
        /** 5 for the keytrustee-specific metadata attributes */
        int metadataSize = 5;
        Map<String, String> attributes = metadata.getAttributes();
        if(null != attributes) {
            metadataSize += attributes.size();
        }
        Map<String, String> map = new HashMap<String, String>(metadataSize);
        // versionCount is the number of enabled versions already in this provider; for example,
        // two existing versions give "3".
        map.put(VERSIONS_ATTRIBUTE, String.valueOf(versionCount + 1));
        map.put(CREATED_ATTRIBUTE, String.valueOf(metadata.getCreated()));
        map.put(BIT_LENGTH_ATTRIBUTE, String.valueOf(metadata.getBitLength()));
        map.put(CIPHER_ATTRIBUTE, metadata.getCipher());
        if(null != metadata.getDescription()) {
            map.put(DESCRIPTION_ATTRIBUTE, metadata.getDescription());
        }
        if(null != attributes) {
            map.putAll(attributes);
        }
        // Put last so that it replaces any original_id carried over in the source attributes.
        // checkKeyVersions compares against this value to skip versions that were already
        // migrated.
        map.put("original_id", originalVersionName);
        Deposit deposit = createHandleDeposit(name, material, map);

        return deposit;

    }

    private TrusteeClientConnectionPool initializeConnectionPool(File keyTrusteeConfDir, TrusteeKeyProviderConfiguration tkpConfig) throws KeyTrusteeException, IOException {
        PooledClientConnectionFactory pooledClientConnectionFactory = new PooledClientConnectionFactory(keyTrusteeConfDir, tkpConfig);
        return pooledClientConnectionFactory.getKeyTrusteeConnectionPool();
    }

    /**
     * Test if the key provider client config is registered with Key Trustee.
     * 
     * @return boolean True if the client is registered with its configured server
     */
    private boolean isRegistered(ClientFactory keyTrusteeClientFactory, File keyTrusteeConfDir) throws IOException {
        try {
            ClientInfo keyTrusteeClient = keyTrusteeClientFactory.openClient(keyTrusteeConfDir);
            ServerInfo keyTrusteeServer = keyTrusteeClient.getServerInfo();
            if(null == keyTrusteeServer) {
                /** No server configured, so the client can't be registered */
                return false;
            }
            // A direct connection is used because the provider's proxy is built later in the
            // constructor.
            ClientConnection zTrusteeConnection = keyTrusteeClientFactory.connect(keyTrusteeClient, keyTrusteeServer);
            return zTrusteeConnection.isRegistered();
        } catch(KeyTrusteeException e) {
            sendDebugInformationToLog("isRegistered", e);
            throw new IOException("KeyProvider failed during registration check.", e);
        }
    }

    /**
     * Walks the cause chain through nested KeyTrusteeExceptions and turns an HTTP 404 into
     * KeyNotFoundException. Any other cause returns normally, and the caller then throws its own
     * IOException.
     */
    private void checkForKeyNotFound(String name, KeyTrusteeException e) throws KeyNotFoundException {
        if(null != e.getCause() && e.getCause() instanceof HTTPException) {
            HTTPException httpException = (HTTPException) e.getCause();
            if(httpException.getStatusCode() == 404) {
                throw new KeyNotFoundException("Key " + name + " not found.", e);
            }
        } else if(null != e.getCause() && e.getCause() instanceof KeyTrusteeException) {
            checkForKeyNotFound(name, (KeyTrusteeException) e.getCause());
        }
    }

    private static void removeConfDir(File keyTrusteeConfDir){
        /** delete conf dir if it contains no files */
        keyTrusteeConfDir.delete();
    }
    
    private void assertKeyAccess(String keyName, String keyGroup) throws IOException{
        String userName = UserGroupInformation.getCurrentUser().getShortUserName();
        // Checks the groups of the current user's short name. AuthorizationException is an
        // IOException.
        if (!groupsMapping.getGroups(userName).contains(keyGroup)){
            throw new AuthorizationException(MessageFormat.format( "User:{0} not allowed to access key ''{1}'', not in ''{2}'' group", userName, keyName, keyGroup));
        }
    }
    
    private static void assertKeyTrusteeUUID (String uuid) throws IOException {
      // A name that matches either shape is accepted; anything else fails before a request is
      // built.
      if (!verifyKeyTrusteeUUID(uuid) && !verifyJKSUUID(uuid)) {
        throw new IOException("Invalid uuid: " + uuid);
      }
    }

    private static boolean verifyKeyTrusteeUUID (String uuid) {
        // Accepts any string of exactly 43 characters; the characters themselves are not checked.
        return uuid.length() == 43;
    }

    private static boolean verifyJKSUUID (String id) {
        // Requires exactly one digit after the final @. For example, "k@3" and "a@b@3" pass, while
        // "k@12" does not.
        return id.matches("^.+?@\\d$");
    }

    /**
     * Filter out proposed key versions that are already present in this provider,
     * recording a summary when their material differs.
     *
     * @return the proposed key versions that still need migrating
     */
    private List<KeyVersion> checkKeyVersions(List<KeyVersion> proposedKeyVersions, List<KeyVersion> existingKeyVersions, KeyProvider.Metadata proposedMetadata, KeyProvider.Metadata existingMetadata, List<String> summaries) {
        List<KeyVersion> vettedKeyVersions = new ArrayList<KeyVersion>();
        for(KeyVersion proposedKeyVersion : proposedKeyVersions) {
            vettedKeyVersions.add(proposedKeyVersion);
            for(KeyVersion existingKeyVersion : existingKeyVersions) {

                String proposedVersionName = proposedKeyVersion.getVersionName();
                String existingVersionName = existingKeyVersion.getVersionName();
                Map<String,String> existingAttributes = existingMetadata.getAttributes();
                String originalId = existingAttributes.get("original_id");

                // Matching ignores case and tests both the target's version name and the
                // original_id in the target key's metadata, which getMetadata reads from the first
                // enabled deposit.
                if(proposedVersionName.equalsIgnoreCase(existingKeyVersion.getVersionName()) || proposedVersionName.equalsIgnoreCase(originalId)) {
                    vettedKeyVersions.remove(proposedKeyVersion);
                    String message = "Found proposed key version name (" + proposedKeyVersion.getVersionName() + ") in target provider already. Skipping.";
                    String detail = "Existing key version name: " + existingKeyVersion.getVersionName() + ". Existing original_id: " + originalId + ".";
                    if(LOG.isWarnEnabled()) {
                        LOG.warn(message);
                        LOG.warn(detail);
                    }
                    byte[] proposedMaterial = proposedKeyVersion.getMaterial();
                    byte[] existingMaterial = existingKeyVersion.getMaterial();
                    String inconsistency = "Existing material in provider does not match proposed key material.";
                    String inconsistencyDetail = "Existing key material: " + existingMaterial + ". Proposed key material: " + proposedMaterial + ".";
                    // Matching material is skipped with warnings only. Differing material is also
                    // added to the summary that migrateKeys logs at the end.
                    if(! Arrays.equals(proposedMaterial,existingMaterial) ) {
                        if(LOG.isWarnEnabled()) {
                            LOG.warn(inconsistency);
                            LOG.warn(inconsistencyDetail);
                        }
                        // add summary messages 
                        String sep = System.getProperty("line.separator");
                        summaries.add(message+sep+detail+sep+inconsistency+sep+inconsistencyDetail);
                    }
                }
            }

        }

        return vettedKeyVersions;
    }

    private Collection<DepositInfo> getAllDeposits()throws KeyTrusteeException {
        boolean enabledOnly = true;
        return getAllDeposits(enabledOnly);
    }

    private Collection<DepositInfo> getAllDeposits(boolean enabledOnly) throws KeyTrusteeException {
        return getAllDeposits(QUERY_ALL_ENABLED_DEPOSITS);
    }

    private Collection<DepositInfo> getHandleDeposits(String hdlName, boolean enabledOnly) throws IOException, KeyTrusteeException {
        if(enabledOnly) {
            Request request = createHandleDepositRequest(hdlName);
            boolean readLocked = false;
            try{
                if(strongLocking) {
                    readLock.lock();
                    readLocked = true;
                }
                DepositRelease[] depositReleases = keyTrusteeConnectionProxy.getHandleDeposits(request);
                if(strongLocking) {
                    readLock.unlock();
                    readLocked = false;
                }
                AnnotatedDepositRelease[] annotatedReleases = convert(depositReleases);
                return new ArrayList<DepositInfo>(Arrays.asList(annotatedReleases));
            } catch(TimeoutException e) {
                throw new IOException("Key retrieval timed out.", e);
            } finally {
                if(readLocked) {
                    readLock.unlock();
                }
            }
        } else {
            DepositSearch query = new DepositSearch.Builder().handle(true).keyword(hdlName).enabled(enabledOnly).build();
            return getAllDeposits(query);
        }
    }

    private AnnotatedDepositRelease[] convert(DepositRelease[] deposits) throws IOException { 
        AnnotatedDepositRelease[] annotatedDeposits = new AnnotatedDepositRelease[deposits.length];
        for(int i=0; i < deposits.length; i++) {
            annotatedDeposits[i] = convert(deposits[i]);
        }
        return annotatedDeposits;
    }

    private AnnotatedDepositRelease convert(DepositRelease deposit) throws IOException { 
        // Handle and UUID are read from the annotated form. A plain release is rejected with
        // IOException.
        if (deposit instanceof AnnotatedDepositRelease) { 
            AnnotatedDepositRelease annotatedRelease = (AnnotatedDepositRelease) deposit;
            return annotatedRelease;
        }
        throw new IOException("Expected AnnotatedDepositRelease but found DepositRelease.");
    }

    private Collection<DepositInfo> getHandleMetadata(String hdlName, boolean enabledOnly) throws IOException, KeyTrusteeException {
        if(enabledOnly) {
            Request request = createHandleDepositRequest(hdlName);
            boolean readLocked = false;
            try{
                if(strongLocking) {
                    readLock.lock();
                    readLocked = true;
                }
                DepositRelease[] depositReleases = keyTrusteeConnectionProxy.getHandleDeposits(request);
                if(strongLocking) {
                    readLock.unlock();
                    readLocked = false;
                }
                AnnotatedDepositRelease[] annotatedReleases = convert(depositReleases);
                return new ArrayList<DepositInfo>(Arrays.asList(annotatedReleases));
            } catch(TimeoutException e) {
                throw new IOException("Key retrieval timed out.", e);
            } finally {
                if(readLocked) {
                    readLock.unlock();
                }
            }
        } else {
            // Same as getHandleDeposits, except that the search also asks for metadata.
            DepositSearch query = new DepositSearch.Builder().handle(true).keyword(hdlName).enabled(enabledOnly).meta(true).build();
            return getAllDeposits(query);
        }
    }

    private Collection<DepositInfo> getAllDeposits(DepositSearch query) throws KeyTrusteeException {
        Collection<DepositInfo> deposits;
        boolean readLocked = false;
        try {
            // Under strong locking the read lock covers only the server search.
            if(strongLocking) {
                readLock.lock();
                readLocked = true;
            }
            deposits = keyTrusteeConnectionProxy.getDeposits(query);
            if(strongLocking) {
                readLock.unlock();
                readLocked = false;
            }
            return deposits;
        } finally {
            if(readLocked) {
                readLock.unlock();
            }
        }
    }

    private String getDepositInfoByUUID(String uuid) throws KeyTrusteeException, IOException {
        String name;
        DepositSearch.Builder builder = new DepositSearch.Builder();
        builder.keyword(uuid);
        DepositSearch query = builder.build();
        Collection<DepositInfo> depositInfos = getAllDeposits(QUERY_ALL_ENABLED_DEPOSITS);
        if(depositInfos.size() > 1) {
            throw new IOException("Found multiple deposits for uuid " + uuid);
        } else if(depositInfos.size() < 1) {
            throw new IOException("Found no deposit for uuid " + uuid);
        } else {
            Iterator<DepositInfo> iterator = depositInfos.iterator();
            DepositInfo depositInfo = iterator.next();
            name = depositInfo.getHandle();
        }
        return name;
    }

    private Request createDepositRequest(String uuid) throws IOException {
        Request.Builder requestBuilder = new Request.Builder();
        // Validated first, so a malformed version name fails locally with IOException instead of
        // reaching the server.
        assertKeyTrusteeUUID(uuid);
        requestBuilder.uuid(uuid);
        requestBuilder.include_meta(true);
        return requestBuilder.build();
    }

    private Request createHandleDepositRequest(String hdlName) throws IOException {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.handle(hdlName);
        // Metadata is requested so that the releases carry the stored attributes that getMetadata
        // parses.
        requestBuilder.include_meta(true);
        return requestBuilder.build();
    }

    private Request createOriginalIdDepositRequest(String originalId) throws IOException {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.originalId(originalId);
        requestBuilder.include_meta(true);
        return requestBuilder.build();
    }

    private Deposit createHandleDeposit(String name, byte[] material, Options options) {
        Map<String, String> metadata = new HashMap<String, String>();
        // createKey rejects null options before this point. If null arrives anyway, the deposit
        // carries no metadata.
        if(null != options) {
            /** 5 for the keytrustee-specific metadata attributes */
            int metadataSize = 5;
            int bitLength = options.getBitLength();
            String cipher = options.getCipher();
            String description = options.getDescription();
            Map<String,String> attributes = options.getAttributes();
            if(null != attributes) {
                metadataSize += attributes.size();
            }
            metadata = new HashMap<String, String>(metadataSize);
            // A new key starts at a version count of "1", and each roll adds one from there.
            metadata.put(VERSIONS_ATTRIBUTE, "1");
            // Same pattern and locale that getMetadata parses with.
            metadata.put(CREATED_ATTRIBUTE, new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy",Locale.ENGLISH).format(new Date()));
            metadata.put(BIT_LENGTH_ATTRIBUTE, String.valueOf(bitLength));
            metadata.put(CIPHER_ATTRIBUTE, cipher);
            if(null != description) {
                metadata.put(DESCRIPTION_ATTRIBUTE, description);
            }
            if(null != attributes) {
                metadata.putAll(attributes);
            }
        } else {
            if(LOG.isWarnEnabled()) {
                LOG.warn("Null options passed to createHandleDeposit. This should throw an exception before release.");
            }
        }

        return createHandleDeposit(name, material, metadata);
    }

    private Deposit createHandleDeposit(String name, byte[] material, Metadata metadata) {
        /** 5 for the keytrustee-specific metadata attributes */
        int metadataSize = 5;
        Map<String, String> attributes = metadata.getAttributes();
        if(null != attributes) {
            metadataSize += attributes.size();
        }
        Map<String, String> map = new HashMap<String, String>(metadataSize);
        // Each new version records one more than the key's current count; for example, metadata
        // with 3 versions gives "4".
        map.put(VERSIONS_ATTRIBUTE, String.valueOf(metadata.getVersions() + 1));
        // String.valueOf(Date) produces Date.toString's layout, which the pattern in getMetadata
        // parses. The key's creation time is copied forward, not the time of this version.
        map.put(CREATED_ATTRIBUTE, String.valueOf(metadata.getCreated()));
        map.put(BIT_LENGTH_ATTRIBUTE, String.valueOf(metadata.getBitLength()));
        map.put(CIPHER_ATTRIBUTE, metadata.getCipher());
        if(null != metadata.getDescription()) {
            map.put(DESCRIPTION_ATTRIBUTE, metadata.getDescription());
        }
        if(null != attributes) {
            // Caller attributes are added after the reserved ones, so an attribute with a reserved
            // name replaces that value.
            map.putAll(attributes);
        }
        return createHandleDeposit(name, material, map);
    }

    private Deposit createHandleDeposit(String name, byte[] material, Map<String, String> map) {
        Deposit.Builder depositBuilder = new Deposit.Builder();
        depositBuilder.handle(name);
        depositBuilder.content(new ByteArrayInputStream(material));
        depositBuilder.metadata(map);
        Deposit deposit = depositBuilder.build();
        return deposit;
    }

    /**
     * Returns the UUID the server assigned, which callers use as the key version name.
     */
    private String putDeposit(Deposit deposit) throws KeyTrusteeException {
        boolean writeLocked = false;
        try {
            // Under strong locking the write lock covers only the put call. The flag lets the
            // finally block release it only when the put threw while the lock was held.
            if(strongLocking) {
                writeLock.lock();
                writeLocked = true;
            }
            DepositInfo info = keyTrusteeConnectionProxy.put(deposit);
            if(strongLocking) {
                writeLock.unlock();
                writeLocked = false;
            }
            String uuid = info.getUuid();
            return uuid;
        } finally {
            if(writeLocked) {
                writeLock.unlock();
            }
        }
    }
    
    private List<DepositInfo> getSortedDepositInfoList(Collection<DepositInfo> deposits) {
        /** sort with latest creation date first in list */
        List<DepositInfo> depositList = new ArrayList<DepositInfo>(deposits.size());
        depositList.addAll(deposits);
        Comparator<DepositInfo> depositInfoComparator = new Comparator<DepositInfo>() {
            // The arguments are reversed so that the newest creation time sorts first.
            public int compare(DepositInfo deposit1, DepositInfo deposit2) {
                return deposit2.getCreation().compareTo(deposit1.getCreation());
            }
        };

        Collections.sort(depositList, depositInfoComparator);
        return depositList;
    }

    private void toggleKeyEnabledStatus(String name, boolean enable) throws IOException {

        try {
            // One write lock covers the lookup and every enable or disable, so no other call on
            // this provider adds or toggles versions partway through.
            writeLock.lock();
            boolean enabledonly = false;
            List<KeyVersion> keyVersions = getKeyVersions(name, enabledonly);
            String message = "Key with name " + name + " not found in " + this + ". ";
            // An unknown name raises a plain IOException, not KeyNotFoundException.
            if(keyVersions.size() < 1) {
                throw new IOException(message);
            }

            Iterator<KeyVersion> keyVersionIterator = keyVersions.iterator();
            while(keyVersionIterator.hasNext()) {
                KeyVersion keyVersion = keyVersionIterator.next();
                String uuid = keyVersion.getVersionName();
                byte[] material = keyVersion.getMaterial();

                try {
                    // Undelete enables every version, including ones that are already enabled.
                    if(enable) { 
                        keyTrusteeConnectionProxy.enable(new String[] { uuid });
                    } else { 
                        // Delete stops at the first version that is already disabled. Versions
                        // disabled earlier in this loop stay disabled.
                        if(null == material) {
                            throw new IOException("Key named " + name + " was already deleted but is disabled. Use purge to destroy all traces or undelete to reactivate.");
                        } else {
                            keyTrusteeConnectionProxy.disable(new String[] { uuid });
                        }
                    }
                } catch (KeyTrusteeException e) {
                    sendDebugInformationToLog("toggleKeyEnabledStatus", e);
                    if(enable) {
                        throw new IOException("Un-deletion of key(s) named " + name + " failed.", e);
                    } else {
                        throw new IOException("Deletion of key(s) named " + name + " failed.", e);
                    }
                }
            }
        } finally {
            writeLock.unlock();
            String methodName = "deleteKey method.";
            if(enable) {
                methodName = "unDeleteKey method.";
            }
            if(LOG.isDebugEnabled()) {
                LOG.debug("Exiting toggleKeyEnabledStatus method. Entered from " + methodName);
            }
        }
    }

    private void sendDebugInformationToLog(String whichMethod, KeyTrusteeException e) {
        if(LOG.isDebugEnabled()) {
            LOG.debug(whichMethod + " threw KeyTrusteeException: " + e.getMessage());
        }
    }

    public int getIdleConnectionCount() {
        // Relies on the constructor always building this field with
        // ClientConnectionInvocationHandler.createClientConnection. Proxy.getInvocationHandler
        // throws IllegalArgumentException for an object that is not a proxy.
        ClientConnectionInvocationHandler handler = (ClientConnectionInvocationHandler) Proxy.getInvocationHandler(keyTrusteeConnectionProxy);
        return handler.getIdleConnectionCount();
    }

    public int getActiveConnectionCount() {
        ClientConnectionInvocationHandler handler = (ClientConnectionInvocationHandler) Proxy.getInvocationHandler(keyTrusteeConnectionProxy);
        return handler.getActiveConnectionCount();
    }

    /** 
     * Factory for TrusteeKeyProvider. 
     */
    public static class Factory extends KeyProviderFactory {

        public KeyProvider createProvider(URI providerName, Configuration conf) throws IOException {

            Preconditions.checkNotNull(providerName, "Null providerName passed to KeyProvider.Factory.createProvider.");

            // Returning null for any other scheme lets KeyProviderFactory try the remaining
            // factories.
            if(SCHEME_NAME.equals(providerName.getScheme())) {
                return new TrusteeKeyProvider(providerName, conf);
            }
            return null;
        }

    }

    /**
     * Subclass of {@link KeyVersion}
     */
    public static class KeyTrusteeKeyVersion extends KeyVersion {

        public KeyTrusteeKeyVersion(String name, String versionName, byte[] material) {
            super(name, versionName, material);
        }
    }

    /**
     * Subclass of {@link KeyProvider.Metadata}
     */
    public static class KeyTrusteeMetadata extends KeyProvider.Metadata {

        public KeyTrusteeMetadata(String cipher, int bitLength, String description, Map<String, String> attributes, Date created, int versions) {
            super(cipher, bitLength, description, attributes, created, versions);
        }

    }

    /**
     * Inner, non-static class, so each instance holds a reference to the provider that made it.
     * KeyNotFoundException and DuplicateKeyException below are built the same way.
     */
    public class KeyExistsResult {

        private boolean existing;
        private String reason;

        public KeyExistsResult(boolean exists, String reason) {
            existing = exists;
            this.reason = reason;
        }

        public boolean isExisting() {
            return existing;
        }

        public String getReason() {
            return reason;
        }
    }

    public class KeyNotFoundException extends IOException {

        public KeyNotFoundException(String message) {
            super(message);
        }

        public KeyNotFoundException(String message, Throwable cause) {
            super(message, cause);
        }

    }

    public class DuplicateKeyException extends IOException {

        public DuplicateKeyException(String message) {
            super(message);
        }

        public DuplicateKeyException(String message, Throwable cause) {
            super(message, cause);
        }

    }

}
