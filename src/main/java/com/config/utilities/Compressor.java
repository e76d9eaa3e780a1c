/*
 * Deflates strings or byte arrays with java.util.zip in the zlib format and inflates them back,
 * with decompressToString reversing compress(String) through UTF-8. Each call creates and ends its
 * own Deflater or Inflater, so an instance keeps no state between calls.
 */
package com.config.utilities;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Compressor {

    public byte[] compress(String param) {
        // Text is encoded as UTF-8, matching the decoding in decompressToString.
        return compress(param.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] compress(byte[] input) {
        Deflater def = new Deflater();
        def.setInput(input);
        def.finish();
        // Deflates into a 32767-byte buffer until the stream is finished, collecting the bytes
        // actually written.
        byte[] buf = new byte[32767];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while (!def.finished()) {
            int dataLength = def.deflate(buf);
            output.write(buf, 0, dataLength);
        }
        // Frees native zlib memory.
        def.end();
        return output.toByteArray();
    }

    public byte[] decompress(byte[] input) {
        Inflater inflater = new Inflater();
        inflater.setInput(input, 0, input.length);
        List<Byte> bytes = new ArrayList<>();
        byte[] out = null;
        try {
            // Loops while the inflater still has unconsumed input, inflating into chunks sized to
            // the compressed length and keeping only the bytes actually produced.
            while (!inflater.needsInput()) {
                byte[] buf = new byte[input.length];
                int dataLength = inflater.inflate(buf);
                for (int i = 0; i < dataLength; i++) {
                    bytes.add(buf[i]);
                }
            }
            // Copies the collected Byte objects into a primitive array of exactly the inflated
            // size.
            out = new byte[bytes.size()];
            for (int i = 0, bytesSize = bytes.size(); i < bytesSize; i++) {
                out[i] = bytes.get(i);
            }
        } catch (DataFormatException e) {
            // Malformed data leaves out as null.
            e.printStackTrace();
        }
        // Ended on both the success and the DataFormatException path, freeing native memory.
        inflater.end();
        return out;
    }

    public String decompressToString(byte[] input) {
        // Malformed data gives null, as decompress does.
        byte[] output = decompress(input);
        return output == null ? null : new String(output, StandardCharsets.UTF_8);
    }

}
