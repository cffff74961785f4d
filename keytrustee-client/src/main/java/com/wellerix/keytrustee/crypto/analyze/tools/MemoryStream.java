package com.wellerix.keytrustee.crypto.analyze.tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Defines an in-memory stream.
 */
public class MemoryStream extends InputStream {

    int index = 0;
    /**
     * Each byte is stored as an int from 0 to 255.
     */
    List<Integer> stream = new ArrayList<Integer>();

    public MemoryStream(InputStream stream) {
        // Reads the whole input eagerly and leaves the source at its end.
        duplicateStream(stream);
    }

    @Override
    public synchronized void reset() throws IOException {
        // Always rewinds to the start; marks are not supported.
        index = 0;
    }

    private void duplicateStream(InputStream inputStream){
        try {
            int value = 0;
            while ((value = inputStream.read()) != -1) {
                stream.add(value);
            }
        } catch (Exception ex) {
            // Read errors are ignored; the bytes read so far are kept.
        }
    }

    /**
     * Makes a deep copy of this memory stream and resets the index to 0
     * @return a copy of this memory stream
     */
    public MemoryStream makeCopy(){
        // The copy reads this stream from its current index, so it holds only the unread bytes.
        // This stream then rewinds.
        MemoryStream copy = new MemoryStream(this);
        try {
            reset();
        } catch (Exception e){
            // Don't handle exception - Will not be thrown
        }
        return copy;
    }

    public String readToEnd(){
        StringBuilder builder= new StringBuilder();
        // Ignores index and returns every byte, each as one char, then rewinds.
        for (int b : stream){
            builder.append((char) b);
        }

        try {
            reset();
        } catch (Exception e) {
            // Don't handle exception - Will not be thrown
        }

        return builder.toString();
    }

    @Override
    public int read() throws IOException {
        if (index == stream.size()){
            return -1;
        }
        return stream.get(index++);
    }

}
