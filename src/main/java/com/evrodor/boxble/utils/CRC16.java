/*
 * Computes a 16-bit checksum of a byte array: starting at 0xFFFF, each byte is mixed in by a half
 * swap, XORs and shifts. Empty input returns 0xFFFF.
 */
package com.evrodor.boxble.utils;

public class CRC16 {
    public static int crc16(byte[] data) {
        int crc = 0xffff, i;
        for (i = 0; i < data.length; i++) {
            crc = (crc << 8 | crc >>> 8) & 0xffff;
            crc ^= (data[i] & 0xFF);
            crc ^= ((crc & 0xff) >> 4);
            crc &= 0xffff;
            crc ^= ((crc << 8) << 4);
            crc &= 0xffff;
            crc ^= (((crc & 0xff) << 4) << 1);
            crc &= 0xffff;
        }

        return crc & 0xffff;
    }
}
