package com.wellerix.keytrustee.crypto;

import com.wellerix.keytrustee.KeyTrusteeConstants;
import com.wellerix.keytrustee.KeyTrusteeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyFlags;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.KeyFingerPrintCalculator;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.PBESecretKeyEncryptor;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

/**
 * OpenPGP operations of the client library, on BouncyCastle: key generation, key certification,
 * detached signatures, and messages that are encrypted to one party and signed by the other.
 */
public final class Crypto {

  public static final KeyFingerPrintCalculator FP_CALC = new JcaKeyFingerprintCalculator();

  private static final Provider PROVIDER = new BouncyCastleProvider();
  private static final Crypto INSTANCE = new Crypto();

  private Crypto() {
  }

  public static Crypto getInstance() {
    return INSTANCE;
  }

  /**
   * A null passphrase counts as the empty one. Keys saved with the empty passphrase are stored
   * unprotected, and any passphrase opens those.
   */
  public static PBESecretKeyDecryptor decryptorBuilderFor(char[] passphrase) throws PGPException {
    return new JcePBESecretKeyDecryptorBuilder(
        new JcaPGPDigestCalculatorProviderBuilder().setProvider(PROVIDER).build())
        .setProvider(PROVIDER).build(passphrase == null ? new char[0] : passphrase);
  }

  /**
   * Generates an RSA master key carrying every user ID, with the given number of RSA subkeys.
   * The master key certifies, and signs when signing is set; the subkeys encrypt when encryption
   * is set and sign otherwise. A null random uses a new SecureRandom.
   */
  public PGPKeyRingHolder buildSecretKey(List<String> userIds, int subkeys, int keyLength,
      char[] passphrase, boolean signing, boolean encryption, SecureRandom random)
      throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", PROVIDER);
    generator.initialize(keyLength, random == null ? new SecureRandom() : random);
    Date now = new Date();
    PGPKeyPair master = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), now);

    PGPSignatureSubpacketGenerator masterFlags = new PGPSignatureSubpacketGenerator();
    masterFlags.setKeyFlags(false, PGPKeyFlags.CAN_CERTIFY | (signing ? PGPKeyFlags.CAN_SIGN : 0));
    PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().setProvider(PROVIDER)
        .build().get(HashAlgorithmTags.SHA1);
    PBESecretKeyEncryptor encryptor = (passphrase == null || passphrase.length == 0) ? null
        : new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1).setProvider(PROVIDER)
            .build(passphrase);
    PGPKeyRingGenerator ringGenerator = new PGPKeyRingGenerator(
        PGPSignature.POSITIVE_CERTIFICATION, master, userIds.get(0), sha1, masterFlags.generate(),
        null, signerBuilder(master.getPublicKey()), encryptor);

    for (int i = 0; i < subkeys; i++) {
      PGPKeyPair subkey = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), now);
      PGPSignatureSubpacketGenerator subkeyFlags = new PGPSignatureSubpacketGenerator();
      if (encryption) {
        subkeyFlags.setKeyFlags(false, PGPKeyFlags.CAN_ENCRYPT_COMMS | PGPKeyFlags.CAN_ENCRYPT_STORAGE);
        ringGenerator.addSubKey(subkey, subkeyFlags.generate(), null);
      } else {
        subkeyFlags.setKeyFlags(false, PGPKeyFlags.CAN_SIGN);
        ringGenerator.addSubKey(subkey, subkeyFlags.generate(), null, signerBuilder(subkey.getPublicKey()));
      }
    }

    PGPPublicKeyRing publicRing = ringGenerator.generatePublicKeyRing();
    PGPSecretKeyRing secretRing = ringGenerator.generateSecretKeyRing();
    // The ring generator takes one user ID; the others are certified by the master key after.
    if (userIds.size() > 1) {
      PGPPublicKey masterKey = publicRing.getPublicKey();
      PGPPrivateKey privateKey = secretRing.getSecretKey().extractPrivateKey(decryptorBuilderFor(passphrase));
      for (String userId : userIds.subList(1, userIds.size())) {
        PGPSignatureGenerator certifier = new PGPSignatureGenerator(signerBuilder(masterKey));
        certifier.init(PGPSignature.POSITIVE_CERTIFICATION, privateKey);
        certifier.setHashedSubpackets(masterFlags.generate());
        masterKey = PGPPublicKey.addCertification(masterKey, userId,
            certifier.generateCertification(userId, masterKey));
      }
      publicRing = PGPPublicKeyRing.insertPublicKey(publicRing, masterKey);
      secretRing = PGPSecretKeyRing.replacePublicKeys(secretRing, publicRing);
    }
    return new PGPKeyRingHolder(
        new PGPSecretKeyRingCollection(Collections.singletonList(secretRing)),
        new PGPPublicKeyRingCollection(Collections.singletonList(publicRing)));
  }

  /**
   * True when some user ID of the key carries a certification by the signer that verifies.
   */
  public boolean verifyKeySignature(PGPPublicKey signer, PGPPublicKey key) throws PGPException {
    Iterator<String> userIds = key.getUserIDs();
    while (userIds.hasNext()) {
      String userId = userIds.next();
      Iterator<PGPSignature> signatures = key.getSignaturesForID(userId);
      while (signatures.hasNext()) {
        PGPSignature signature = signatures.next();
        if (signature.getKeyID() == signer.getKeyID()) {
          signature.init(new JcaPGPContentVerifierBuilderProvider().setProvider(PROVIDER), signer);
          if (signature.verifyCertification(userId, key)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public boolean verifySelfSignature(PGPPublicKey key) throws PGPException {
    return verifyKeySignature(key, key);
  }

  /**
   * Certifies every user ID of the key with the signer's key pair and returns the key with the
   * new certifications added.
   */
  public PGPPublicKey signPublicKey(PGPPublicKey key, PGPKeyPair signer, int certificationType)
      throws PGPException {
    List<String> userIds = new ArrayList<String>();
    for (Iterator<String> i = key.getUserIDs(); i.hasNext();) {
      userIds.add(i.next());
    }
    PGPPublicKey signed = key;
    for (String userId : userIds) {
      PGPSignatureGenerator certifier = new PGPSignatureGenerator(signerBuilder(signer.getPublicKey()));
      certifier.init(certificationType, signer.getPrivateKey());
      signed = PGPPublicKey.addCertification(signed, userId, certifier.generateCertification(userId, key));
    }
    return signed;
  }

  /**
   * Returns the armored detached signature of the content, made by the ring's signing key.
   */
  public InputStream createSignature(InputStream content, PGPSecretKeyRing secretRing,
      char[] passphrase) throws IOException, PGPException {
    PGPSignatureGenerator generator = signatureGenerator(secretRing, passphrase);
    generator.update(IOUtils.toByteArray(content));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ArmoredOutputStream armored = new ArmoredOutputStream(bytes);
    generator.generate().encode(armored);
    armored.close();
    return new ByteArrayInputStream(bytes.toByteArray());
  }

  public String detachSign(String payload, PGPSecretKeyRing secretRing, char[] passphrase)
      throws IOException, PGPException {
    return IOUtils.toString(createSignature(IOUtils.toInputStream(payload, KeyTrusteeConstants.ENCODING),
        secretRing, passphrase), KeyTrusteeConstants.ENCODING);
  }

  public boolean verifySignature(String content, String detachedSignature, PGPPublicKeyRing keyRing)
      throws IOException, PGPException {
    return verifySignature(IOUtils.toInputStream(content, KeyTrusteeConstants.ENCODING),
        IOUtils.toInputStream(detachedSignature, KeyTrusteeConstants.ENCODING), keyRing);
  }

  /**
   * True when the detached signature was made over the content by a key of the given ring.
   */
  public boolean verifySignature(InputStream content, InputStream detachedSignature,
      PGPPublicKeyRing keyRing) throws IOException, PGPException {
    JcaPGPObjectFactory factory = new JcaPGPObjectFactory(PGPUtil.getDecoderStream(detachedSignature));
    Object object = factory.nextObject();
    if (!(object instanceof PGPSignatureList)) {
      return false;
    }
    PGPSignature signature = ((PGPSignatureList) object).get(0);
    PGPPublicKey key = keyRing.getPublicKey(signature.getKeyID());
    if (key == null) {
      return false;
    }
    signature.init(new JcaPGPContentVerifierBuilderProvider().setProvider(PROVIDER), key);
    signature.update(IOUtils.toByteArray(content));
    return signature.verify();
  }

  /**
   * Returns the content as an armored message encrypted to the encryption keys of the rings with
   * the given fingerprints, and signed by the secret ring's signing key.
   */
  public InputStream encryptInputStream(InputStream content, PGPPublicKeyRingCollection publicRings,
      PGPSecretKeyRing secretRing, char[] passphrase, Fingerprint... recipients)
      throws IOException, PGPException, KeyTrusteeException {
    PGPEncryptedDataGenerator encryptor = new PGPEncryptedDataGenerator(
        new JcePGPDataEncryptorBuilder(PGPEncryptedData.AES_256).setWithIntegrityPacket(true)
            .setSecureRandom(new SecureRandom()).setProvider(PROVIDER));
    for (Fingerprint recipient : recipients) {
      PGPPublicKeyRing ring = publicRings.getPublicKeyRing(recipient.getKeyId());
      PGPPublicKey key = ring == null ? null : encryptionKey(ring);
      if (key == null) {
        throw new KeyTrusteeException("No encryption key for " + recipient);
      }
      encryptor.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(key).setProvider(PROVIDER));
    }
    PGPSignatureGenerator signer = signatureGenerator(secretRing, passphrase);
    byte[] plain = IOUtils.toByteArray(content);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ArmoredOutputStream armored = new ArmoredOutputStream(bytes);
    OutputStream encrypted = encryptor.open(armored, new byte[1 << 16]);
    signer.generateOnePassVersion(false).encode(encrypted);
    PGPLiteralDataGenerator literal = new PGPLiteralDataGenerator();
    OutputStream literalOut = literal.open(encrypted, PGPLiteralData.BINARY, PGPLiteralData.CONSOLE,
        plain.length, new Date());
    literalOut.write(plain);
    signer.update(plain);
    literal.close();
    signer.generate().encode(encrypted);
    encrypted.close();
    armored.close();
    return new ByteArrayInputStream(bytes.toByteArray());
  }

  /**
   * Decrypts the armored message with the secret ring and writes the content to out, but only
   * after its signature verified against the public ring; otherwise SignatureException.
   */
  public void decryptString(String armoredMessage, PGPPublicKeyRing verifyRing,
      PGPSecretKeyRing secretRing, char[] passphrase, OutputStream out)
      throws IOException, PGPException, SignatureException {
    JcaPGPObjectFactory factory = new JcaPGPObjectFactory(PGPUtil.getDecoderStream(
        IOUtils.toInputStream(armoredMessage, KeyTrusteeConstants.ENCODING)));
    Object object = factory.nextObject();
    while (!(object instanceof PGPEncryptedDataList)) {
      if (object == null) {
        throw new PGPException("No encrypted data in message");
      }
      object = factory.nextObject();
    }
    PGPPublicKeyEncryptedData encrypted = null;
    PGPPrivateKey privateKey = null;
    for (Iterator<?> i = ((PGPEncryptedDataList) object).getEncryptedDataObjects(); i.hasNext();) {
      Object data = i.next();
      if (data instanceof PGPPublicKeyEncryptedData) {
        PGPSecretKey secretKey = secretRing.getSecretKey(((PGPPublicKeyEncryptedData) data).getKeyID());
        if (secretKey != null) {
          encrypted = (PGPPublicKeyEncryptedData) data;
          privateKey = secretKey.extractPrivateKey(decryptorBuilderFor(passphrase));
          break;
        }
      }
    }
    if (encrypted == null) {
      throw new PGPException("Message is not encrypted to this key");
    }

    JcaPGPObjectFactory plainFactory = new JcaPGPObjectFactory(encrypted.getDataStream(
        new JcePublicKeyDataDecryptorFactoryBuilder().setProvider(PROVIDER).build(privateKey)));
    PGPOnePassSignature onePass = null;
    byte[] plain = null;
    PGPSignature signature = null;
    for (Object packet = plainFactory.nextObject(); packet != null; packet = plainFactory.nextObject()) {
      if (packet instanceof PGPCompressedData) {
        plainFactory = new JcaPGPObjectFactory(((PGPCompressedData) packet).getDataStream());
      } else if (packet instanceof PGPOnePassSignatureList) {
        onePass = ((PGPOnePassSignatureList) packet).get(0);
      } else if (packet instanceof PGPLiteralData) {
        plain = IOUtils.toByteArray(((PGPLiteralData) packet).getInputStream());
      } else if (packet instanceof PGPSignatureList) {
        signature = ((PGPSignatureList) packet).get(0);
      }
    }
    if (encrypted.isIntegrityProtected() && !encrypted.verify()) {
      throw new PGPException("Message failed integrity check");
    }
    if (plain == null || onePass == null || signature == null) {
      throw new SignatureException("Message is not signed");
    }
    PGPPublicKey signer = verifyRing.getPublicKey(onePass.getKeyID());
    if (signer == null) {
      throw new SignatureException("Message is not signed by " + Fingerprint.of(verifyRing));
    }
    onePass.init(new JcaPGPContentVerifierBuilderProvider().setProvider(PROVIDER), signer);
    onePass.update(plain);
    if (!onePass.verify(signature)) {
      throw new SignatureException("Invalid message signature");
    }
    out.write(plain);
  }

  /**
   * Returns the request form of the arguments: their JSON text, encrypted to the server and
   * signed by the client, as "payload", beside the client and signing-key fingerprints in the
   * clear, so that the server knows whose key the signature is to be checked with.
   */
  public Map<String, Object> encryptPayload(Map<String, Object> args,
      PGPPublicKeyRingCollection publicRings, PGPSecretKeyRing secretRing, Fingerprint server)
      throws IOException, PGPException, KeyTrusteeException {
    String json = new org.json.JSONObject(args).toString();
    InputStream encrypted = encryptInputStream(IOUtils.toInputStream(json, KeyTrusteeConstants.ENCODING),
        publicRings, secretRing, KeyTrusteeConstants.defaultPassphrase(), server);
    Map<String, Object> payload = new HashMap<String, Object>();
    payload.put("payload", IOUtils.toString(encrypted, KeyTrusteeConstants.ENCODING));
    for (String fingerprint : new String[] {"client_fingerprint", "sig_fingerprint"}) {
      if (args.get(fingerprint) != null) {
        payload.put(fingerprint, args.get(fingerprint).toString());
      }
    }
    return payload;
  }

  private static JcaPGPContentSignerBuilder signerBuilder(PGPPublicKey key) {
    return new JcaPGPContentSignerBuilder(key.getAlgorithm(), HashAlgorithmTags.SHA256).setProvider(PROVIDER);
  }

  private static PGPSignatureGenerator signatureGenerator(PGPSecretKeyRing secretRing, char[] passphrase)
      throws PGPException {
    PGPSecretKey signingKey = KeyManager.getSigningKey(secretRing);
    if (signingKey == null) {
      throw new PGPException("No signing key in secret key ring");
    }
    PGPSignatureGenerator generator = new PGPSignatureGenerator(signerBuilder(signingKey.getPublicKey()));
    generator.init(PGPSignature.BINARY_DOCUMENT, signingKey.extractPrivateKey(decryptorBuilderFor(passphrase)));
    return generator;
  }

  /**
   * The first valid key of the ring that is not the certifying master key, or the master key when
   * the ring has no other.
   */
  private static PGPPublicKey encryptionKey(PGPPublicKeyRing ring) {
    PGPPublicKey result = null;
    for (Iterator<PGPPublicKey> i = ring.getPublicKeys(); i.hasNext();) {
      PGPPublicKey key = i.next();
      if (key.isEncryptionKey() && KeyManager.isValid(key) && (result == null || result.isMasterKey())) {
        result = key;
      }
    }
    return result;
  }
}
