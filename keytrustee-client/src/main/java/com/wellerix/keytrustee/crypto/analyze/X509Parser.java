/*
 * Turns an X.509 certificate into string key/value pairs. Getters tagged with the Key annotation
 * are found and called by reflection, and each yields a pair keyed by an underscore plus the tag
 * value. At construction, Parser splits the subject and issuer distinguished names. Their
 * attributes are added under the "_subject_" and "_issuer_" prefixes, with names translated by
 * DNToKeyTrusteeNameMap. Each call to entries() builds a fresh set.
 */
package com.wellerix.keytrustee.crypto.analyze;

import com.wellerix.keytrustee.crypto.analyze.tools.DNToKeyTrusteeNameMap;
import com.wellerix.keytrustee.crypto.analyze.tools.Key;
import com.wellerix.keytrustee.crypto.analyze.tools.KeyValuePair;
import com.wellerix.keytrustee.crypto.analyze.tools.KeyValueSet;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import org.apache.commons.codec.binary.Base64;

/**
 * Defines a class that is used to analyze the metadata associated with an X509 certificate.
 */
public class X509Parser {

    private final X509Certificate cert;
    private final Parser subjectParser;
    private final Parser issuerParser;
    /**
     * Dates are formatted in the JVM's default time zone, so the same certificate can give
     * different startdate and enddate strings on differently configured hosts.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * Gets the key and values for the certain keys for the provided X509 certificate.
     * @param cert
     */
    public X509Parser(X509Certificate cert) {
        this.cert = cert;
        subjectParser = new Parser(cert.getSubjectDN().toString());
        issuerParser = new Parser(cert.getIssuerDN().toString());
    }

    @Key("version")
    public String getCertVersion() throws CertificateException {
        // getVersion returns the numeric version, for example 3 for a v3 certificate, which gives
        // "3".
        return String.valueOf(cert.getVersion());
    }

    @Key("startdate")
    public String getCreateDate() throws CertificateException {
        return String.valueOf(dateFormat.format(cert.getNotBefore()));
    }

    @Key("enddate")
    public String getExpiresDate() throws CertificateException {
        return String.valueOf(dateFormat.format(cert.getNotAfter()));
    }

    @Key("serial")
    public String getSN() throws CertificateException {
        return cert.getSerialNumber().toString();
    }

    @Key("signature_algorithm")
    public String getSigAlg() throws CertificateException {
        return cert.getSigAlgName();
    }

    @Key("signature")
    public String getSig() throws CertificateException {
        // The raw signature bytes are Base64-encoded so that the value stays printable text.
        return Base64.encodeBase64String(cert.getSignature());
    }

    /**
     * Provides key value pairs in no particular order for the metadata
     * analyzed.
     * @return keyvalue
     * @throws CertificateException
     */
    public KeyValueSet<String, String> entries() throws CertificateException {
        KeyValueSet<String, String> entries = new KeyValueSet<String, String>();
        addEntriesByReflection(entries);
        addEntriesFromParser("subject", subjectParser, entries);
        addEntriesFromParser("issuer", issuerParser, entries);
        return entries;
    }

    private void addEntriesFromParser(String prefix, Parser parser,
            KeyValueSet<String, String> entries) {
        for (KeyValuePair<String, String> item : parser.getMetaData()) {
            String keytrusteeKeyName = DNToKeyTrusteeNameMap
                    .mapName(item.key());
            // For example, a subject attribute CN becomes "_subject_name", while an unmapped one
            // such as SERIALNUMBER keeps its name, giving "_subject_SERIALNUMBER".
            String keyName = String.format("_%s_%s", prefix, keytrusteeKeyName);
            entries.add(keyName, item.value());
        }
    }

    private Key getKeyAnnotation(Method method) {
        for (Annotation annotation : method.getDeclaredAnnotations()) {
            // The annotation is only visible here because Key has RUNTIME retention, and the first
            // Key annotation found is used.
            if (annotation instanceof Key) {
                return (Key) annotation;
            }
        }
        return null;
    }

    private void addEntriesByReflection(KeyValueSet<String, String> entries) {
        try {
            // getDeclaredMethods returns methods in no fixed order, which is why the order of
            // these pairs is unspecified.
            for (Method method : X509Parser.class.getDeclaredMethods()) {
                Key keyAnnotation = getKeyAnnotation(method);
                if (keyAnnotation != null) {
                    String key = String.format("_%s", keyAnnotation.value());
                    // The method is invoked with no arguments and its result cast to String, so
                    // every Key-annotated method must take no parameters and return a String.
                    // Otherwise the exception ends the loop and the remaining getters are skipped.
                    String value = (String) method.invoke(this, (Object[]) null);
                    entries.add(key, value);
                }
            }
        } catch (Exception e) {
            // Errors are ignored; entries collected so far are kept.
        }
    }
}
