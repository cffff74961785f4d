/*
 * Loads content from a stream or a file into memory and analyzes it once, at construction. Magic
 * supplies the file and MIME types, recorded first as the "_filetype" and "_mimetype" pairs. If
 * CertLoader reports an X.509 certificate, the fields produced by X509Parser are appended after
 * them. The result is kept as a ContentAnalysis that analysis() returns, and failures while
 * loading or analyzing surface as an AnalysisException.
 */
package com.wellerix.keytrustee.crypto.analyze;

import com.wellerix.keytrustee.crypto.analyze.tools.AnalysisException;
import com.wellerix.keytrustee.crypto.analyze.tools.KeyValuePair;
import com.wellerix.keytrustee.crypto.analyze.tools.KeyValueSet;
import com.wellerix.keytrustee.crypto.analyze.tools.MemoryStream;
import com.wellerix.keytrustee.crypto.certs.CertLoader;

import java.io.FileInputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Represents a tool for analyzing certificate content.
 */
public class ContentAnalyzer {

    private final ContentAnalysis entries;
    private final MemoryStream stream;

    /**
     * Copies the specified input stream and then analyzes it. Does not change
     * the provided stream.
     * @param stream
     */
    public ContentAnalyzer(MemoryStream stream) {
        // The copy must exist before analyze() runs, because analyze reads and rewinds this.stream
        // several times.
        this.stream = stream.makeCopy();
        this.entries = analyze();
    }

    private static MemoryStream createMemoryStreamFromFile(String path) {
        try (FileInputStream stream = new FileInputStream(path)) {
            MemoryStream memoryStream = new MemoryStream(stream);
            return memoryStream;
        } catch (Exception ex) {
            // Only the message is kept, so for a missing file the caller gets the I/O message
            // without the original exception type.
            throw new AnalysisException(ex.getMessage());
        }
    }

    /**
     * Analyzes the provided file path.
     * @param filename input file
     */
    public ContentAnalyzer(String filename) {
        this(createMemoryStreamFromFile(filename));
    }

    private ContentAnalysis analyze() {
        try {
            KeyValueSet<String, String> keyValuePairs = new KeyValueSet<String, String>();

            String filetype = Magic.getMagicFileType(stream);
            String mimetype = Magic.getMagicMimeType(stream);

            keyValuePairs.add("_filetype", filetype);
            keyValuePairs.add("_mimetype", mimetype);

            if (CertLoader.isX509(stream)) {
                // Rewind before parsing the certificate from the start
                stream.reset();

                Certificate certificate =  CertLoader.parseX509Cert(stream);
                X509Parser x509Parser = new X509Parser((X509Certificate) certificate);
                for (KeyValuePair<String, String> entry : x509Parser.entries()) {
                    keyValuePairs.add(entry);
                }
            }

            return new ContentAnalysis(keyValuePairs, filetype, mimetype);
        } catch (Exception ex) {
            // toString keeps the exception class name in the message, unlike the file-loading
            // path, which passes only getMessage.
            throw new AnalysisException(ex.toString());
        }
    }

    public ContentAnalysis analysis() {
        return this.entries;
    }
}
