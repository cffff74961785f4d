/*
 * Detects a content type by piping the whole in-memory stream into the external "file" command and
 * keeping the first line it prints. The file type becomes "Pem Certificate" when the tool reports
 * ASCII text that starts with a PEM certificate header. The MIME type keeps only the part before
 * the first "; ". An IOException from either lookup yields a fixed message instead of an error.
 */
package com.wellerix.keytrustee.crypto.analyze;

import com.wellerix.keytrustee.crypto.analyze.tools.MemoryStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class Magic {
    
    public static String getMagicFileType(MemoryStream stream) throws IOException, InterruptedException
    {
        try {
            stream.reset();
            String type =  readCommandLineOutput(stream.makeCopy(), "file -b -");
            if (type.contains("ASCII text")){
                stream.reset();
                if (stream.readToEnd().startsWith("-----BEGIN CERTIFICATE-----")){
                    type = "Pem Certificate";
                }
            }
            return type;
        } catch (IOException io) {
            return "IO exception occurred";
        }
    }

    public static String getMagicMimeType(MemoryStream stream) throws IOException, InterruptedException
    {
        try {
            String response = readCommandLineOutput(stream, "file -b --mime -");
            // For example, an output of "application/x-x509-ca-cert; charset=binary" yields
            // "application/x-x509-ca-cert".
            return response.split("; ")[0];
        } catch (IOException io) {
            return "IO exception occurred";
        }
    }
    
    private static String readCommandLineOutput(MemoryStream stream, String command) throws IOException,
    InterruptedException {
        Process p = Runtime.getRuntime().exec(command);
        // ISO-8859-1 writes each char back as the single byte it came from, because readToEnd
        // turns every byte into a char of the same value.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(p.getOutputStream(), "ISO-8859-1"));
        writer.write(stream.readToEnd());
        writer.flush();
        writer.close();
        // Waits for the process to exit before reading its output. Only the first line is
        // returned, or null if there is none; destroy then closes the process streams.
        p.waitFor();
        BufferedReader b = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line = b.readLine();
        p.destroy();
        return line;
    }  
}
