package com.wellerix.keytrustee.impl;

import com.wellerix.keytrustee.KeyTrusteeException;
import com.wellerix.keytrustee.ServerInfo;
import com.wellerix.keytrustee.TokenStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TokenStore that keeps the token in a locked file 
 */
public class FileTokenStore implements TokenStore {
	/** Logger instance **/
	private Logger log = LoggerFactory.getLogger(FileTokenStore.class);
	/**
	 * Built from a ServerInfo, this is "<hostname>.lock" in the configuration directory, so each
	 * server host has its own token file.
	 */
	private File lockPath;
	
	private final class Handle {
        final RandomAccessFile lockFile;
        final FileChannel fileChan;
        final FileLock lock;

        /**
         * Mode "rwd" creates the file if it is missing and writes content synchronously to
         * storage. tryLock returns null when another process holds the lock, so callers must check
         * lock before use. When tryLock throws, the file is closed before the exception leaves.
         */
        Handle() throws IOException {
            lockFile = openLockFile();
            fileChan = lockFile.getChannel();
            try {
                lock = fileChan.tryLock();
            } catch (IOException | RuntimeException e) {
                lockFile.close();
                throw e;
            }
        }

        /**
         * Releases the lock, then the channel, then the file, attempting every step even after a
         * failure, and rethrows the last IOException.
         */
        void dispose() throws IOException {
            IOException t = null;
            if (lock != null) {
                try {
                    lock.release();
                } catch (IOException e) {
                	log.error("Failed to release lock", e);
                    t = e;
                }
            }

            if (fileChan != null) {
                try {
                    fileChan.close();
                } catch (IOException e) {
                    log.error("Failed to close lock file channel", e);
                    t = e;
                }
            }

            if (lockFile != null) {
                try {
                    lockFile.close();
                } catch (IOException e) {
                    log.error("Failed to close lock file handle", e);
                    t = e;
                }
            }
            if (t != null)
            	throw t;
        }
    }

	/**
	 * @param confDir The local directory used to store all KeyTrustee files
	 * @param serverInfo
	 * @throws IOException
	 */
	public FileTokenStore(File confDir, ServerInfo serverInfo) throws IOException {
		this(getLockPath(confDir, serverInfo));
	}
	
	/**
	 * @param lockPath The file that holds the token
	 * @throws IOException
	 */
	public FileTokenStore(File lockPath) throws IOException {
		this.lockPath = lockPath;
	}
	
	private static File getLockPath(File confDir, ServerInfo serverInfo) {
		return new File(confDir, serverInfo.getHostname() + ".lock");
	}
	
	/* (non-Javadoc)
	 * @see com.wellerix.keytrustee.TokenStore#getLastToken()
	 */
	@Override
	public String getLastToken() throws KeyTrusteeException {
		Handle handle = null;
		try {
			// The lock is held only for this call; another process may write between a read here
			// and a later setNextToken.
			try {
				handle = new Handle();
				
				if(handle.lock == null)
					throw new KeyTrusteeException("Could not lock token sync file " + lockPath);
				
				handle.lockFile.seek(0);
				// A newly created, empty file yields an empty string.
				byte[] buf = new byte[(int)handle.lockFile.length()];
				handle.lockFile.readFully(buf);
				return new String(buf, "UTF-8");
			}catch (UnsupportedEncodingException e) {
				throw new KeyTrusteeException(e);
			}catch (IOException e) {
				throw new KeyTrusteeException(e);
			}
		} finally {
			// An exception thrown here replaces any exception already leaving the try block.
			try {
				if (null != handle) handle.dispose();
			} catch (IOException e) {
				throw new KeyTrusteeException(e);
			}
		}
	}
	
    private RandomAccessFile openLockFile() throws FileNotFoundException {
        return new RandomAccessFile(lockPath, "rwd");
    }	
	
	/* (non-Javadoc)
	 * @see com.wellerix.keytrustee.TokenStore#setNextToken()
	 */
	@Override
	public void setNextToken(String nextToken) throws KeyTrusteeException {
		Handle handle = null;
		try {
			try {
				handle = new Handle();
				if(handle.lock == null)
					throw new KeyTrusteeException("Could not lock token sync file " + lockPath);
				
				handle.lockFile.seek(0);
				// Drop any longer previous token so it is fully replaced
				handle.lockFile.setLength(0);
				handle.lockFile.write(nextToken.getBytes("UTF-8"));
			}catch (UnsupportedEncodingException e) {
				throw new KeyTrusteeException(e);
			}catch (IOException e) {
				throw new KeyTrusteeException(e);
			}
		} finally {
			try {
				if (null != handle) handle.dispose();
			} catch (IOException e) {
				throw new KeyTrusteeException(e);
			}
		}
	}	
}
