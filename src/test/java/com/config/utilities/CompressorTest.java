/*
 * Checks that Compressor round-trips 100,000 random bytes and that decompressToString gives null
 * for bytes that are not zlib data.
 */
package com.config.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Random;

public class CompressorTest {

    @Test
    public void largePayloadRoundTripsAndMalformedInputGivesNull() {
        Compressor compressor = new Compressor();
        // random bytes deflate to more than one 32767-byte buffer
        byte[] payload = new byte[100000];
        // A fixed seed gives the same payload on every run, so a failure can be reproduced.
        new Random(7).nextBytes(payload);
        assertArrayEquals(payload, compressor.decompress(compressor.compress(payload)));
        assertNull(compressor.decompressToString("not zlib".getBytes()));
    }
}
