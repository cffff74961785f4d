package com.wellerix.keytrustee.crypto.analyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.keytrustee.crypto.analyze.tools.MemoryStream;
import com.wellerix.keytrustee.crypto.certs.CertLoader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContentAnalyzerTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static String fileCommand(String... command) throws Exception {
    Process p = Runtime.getRuntime().exec(command);
    return new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
  }

  @Test
  public void binaryCertificateIsTypedAsTheFileCommandTypesIt() throws Exception {
    KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    X500Name name = new X500Name("CN=analyzed");
    Date now = new Date();
    byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now, new Date(now.getTime() + 86400000L),
        name, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()))
        .getEncoded();
    File file = folder.newFile("cert.der");
    FileUtils.writeByteArrayToFile(file, der);

    ContentAnalysis analysis = new ContentAnalyzer(new MemoryStream(new ByteArrayInputStream(der))).analysis();
    assertEquals(fileCommand("file", "-b", file.getPath()), analysis.filetype());
    assertEquals(fileCommand("file", "-b", "--mime-type", file.getPath()), analysis.mimetype());
  }

  @Test
  public void probingAFileThatIsNoCertificateLeavesItClosed() throws Exception {
    File text = folder.newFile("notes.txt");
    FileUtils.writeStringToFile(text, "not a certificate", "UTF-8");
    int openBefore = new File("/proc/self/fd").list().length;
    for (int i = 0; i < 20; i++) {
      assertFalse(CertLoader.isX509(text.getPath()));
    }
    assertTrue(new File("/proc/self/fd").list().length - openBefore < 10);
  }
}
