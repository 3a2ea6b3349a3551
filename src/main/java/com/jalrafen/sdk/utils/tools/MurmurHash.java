/*
 * Hashes a string's UTF-8 bytes with a fixed seed, or a byte prefix with a given seed, into a
 * 32-bit int. The body mixes each 4-byte little-endian block into h, the tail mixes the remaining
 * 1 to 3 bytes, and a final avalanche step spreads the bits.
 */
package com.jalrafen.sdk.utils.tools;

import java.nio.charset.Charset;

/**
 * MurmurHash3 (x86, 32 位)
 */
public class MurmurHash {

    public static int hash32(String text) {
        byte[] data = text.getBytes(Charset.forName("UTF-8"));
        return hash32(data, data.length, 0x9747b28c);
    }

    /**
     * Only the first length bytes of data are hashed, so length must not exceed data.length.
     */
    public static int hash32(byte[] data, int length, int seed) {
        final int c1 = 0xcc9e2d51;
        final int c2 = 0x1b873593;
        int h = seed;
        // For 7 bytes there is one block (bytes 0 to 3), and length & 3 = 3 tail bytes (bytes 4 to
        // 6).
        int nblocks = length / 4;
        for (int i = 0; i < nblocks; i++) {
            int k = (data[i * 4] & 0xff) | ((data[i * 4 + 1] & 0xff) << 8)
                    | ((data[i * 4 + 2] & 0xff) << 16) | ((data[i * 4 + 3] & 0xff) << 24);
            k *= c1;
            k = Integer.rotateLeft(k, 15);
            k *= c2;
            h ^= k;
            h = Integer.rotateLeft(h, 13);
            h = h * 5 + 0xe6546b64;
        }
        int k = 0;
        int tail = nblocks * 4;
        switch (length & 3) {
            // The missing breaks are intended: case 3 falls through to 2 and then 1, so every tail
            // byte is gathered before the single mixing step in case 1. With no tail, k is not
            // used.
            case 3:
                k ^= (data[tail + 2] & 0xff) << 16;
            case 2:
                k ^= (data[tail + 1] & 0xff) << 8;
            case 1:
                k ^= (data[tail] & 0xff);
                k *= c1;
                k = Integer.rotateLeft(k, 15);
                k *= c2;
                h ^= k;
        }
        // Mixing in the length keeps apart inputs that differ only in trailing zero bytes, which
        // add nothing in the tail step.
        h ^= length;
        h ^= h >>> 16;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        h ^= h >>> 16;
        return h;
    }
}
