/*
 * Loads a firmware image from a path and appends a one-byte XOR checksum. It then serves the
 * result as blocks of fileBlockSize bytes, each split into chunks of Statics.CHUNK_SIZE. Block
 * counts and sizes include the checksum byte.
 */
package com.jalrafen.memobox.dialog_suota.data;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A firmware image cut into blocks of fileBlockSize bytes, each sent as chunks of
 * Statics.CHUNK_SIZE bytes. The image ends with one checksum byte, the XOR of all its bytes.
 */
public class File {
    private final byte[] bytes;
    private int fileBlockSize = 240;

    private File(byte[] image) {
        byte crc = 0;
        for (byte b : image) {
            crc ^= b;
        }
        bytes = new byte[image.length + 1];
        System.arraycopy(image, 0, bytes, 0, image.length);
        bytes[image.length] = crc;
    }

    public static File getByFileName(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            java.io.File file = new java.io.File(path);
            // Sized from the file length. If the stream ends early, the unread tail stays zero.
            byte[] image = new byte[(int) file.length()];
            int read = 0;
            while (read < image.length) {
                int n = in.read(image, read, image.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new File(image);
        } finally {
            in.close();
        }
    }

    /**
     * Must be positive and set before any block is read, since the block count, sizes and offsets
     * are all computed from it.
     */
    public void setFileBlockSize(int fileBlockSize) {
        this.fileBlockSize = fileBlockSize;
    }

    public int getFileBlockSize() {
        return fileBlockSize;
    }

    public int getNumberOfBlocks() {
        // Rounds up: 501 bytes in 240-byte blocks give (501 + 239) / 240 = 3.
        return (bytes.length + fileBlockSize - 1) / fileBlockSize;
    }

    public int getBlockSize(int index) {
        return Math.min(fileBlockSize, bytes.length - index * fileBlockSize);
    }

    /**
     * The chunks of block index
     */
    public byte[][] getBlock(int index) {
        int start = index * fileBlockSize;
        int size = getBlockSize(index);
        // Rounds up: a 21-byte block makes two chunks of 20 and 1 bytes, and a full 240-byte block
        // makes 12.
        int chunks = (size + Statics.CHUNK_SIZE - 1) / Statics.CHUNK_SIZE;
        byte[][] result = new byte[chunks][];
        for (int i = 0; i < chunks; i++) {
            int len = Math.min(Statics.CHUNK_SIZE, size - i * Statics.CHUNK_SIZE);
            result[i] = new byte[len];
            System.arraycopy(bytes, start + i * Statics.CHUNK_SIZE, result[i], 0, len);
        }
        return result;
    }

    public int getNumberOfBytes() {
        return bytes.length;
    }
}
