package com.wellerix.keytrustee.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileTokenStoreTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void tokenFileLockedByAnotherCallerIsNotLeftOpen() throws Exception {
    File lockPath = folder.newFile("localhost.lock");
    FileTokenStore store = new FileTokenStore(lockPath);
    store.setNextToken("token-1");
    assertEquals("token-1", store.getLastToken());

    // Another connection of this process holds the lock, as pooled connections do.
    try (RandomAccessFile other = new RandomAccessFile(lockPath, "rw");
         FileLock held = other.getChannel().lock()) {
      int openBefore = new File("/proc/self/fd").list().length;
      for (int i = 0; i < 20; i++) {
        try {
          store.getLastToken();
          fail("read a token under another caller's lock");
        } catch (Exception expected) {
        }
      }
      assertTrue(new File("/proc/self/fd").list().length - openBefore < 10);
    }
  }
}
