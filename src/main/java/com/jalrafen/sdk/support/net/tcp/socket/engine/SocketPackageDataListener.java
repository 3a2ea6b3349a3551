/*
 * Splits a received TCP byte stream into framed packages. Each package starts with TN_STX, carries
 * its total length big-endian in bytes 1 to 4, and has TN_ETX as its last byte.
 * dispatchPackageData is called once per chunk. A package cut by a chunk boundary waits in
 * mUnfinishedPkg, with mPkgLen holding its parsed length, or 0 while the header is incomplete, and
 * is finished on a later call. Broken framing drops the bytes concerned. packageData returns its
 * input unchanged.
 */
package com.jalrafen.sdk.support.net.tcp.socket.engine;

import com.jalrafen.protocol.base.JalrafenMessageHead;

import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

/**
 * 网络层数据包转换工具
 *
 */
public class SocketPackageDataListener implements ISocketPackageDataListener {
    private static final int CAPACITY = 512000;
    private static final String LOG_TAG = SocketPackageDataListener.class.getSimpleName();

    private static final int MIN_LEN = JalrafenMessageHead.getHeadLen();

    private static final byte TN_STX = (byte) 0x03;

    /**
     * tn包结束标记
     */
    private static final byte TN_ETX = (byte) 0x07;

    private ByteArrayBuffer mUnfinishedPkg = new ByteArrayBuffer(CAPACITY);

    private int mPkgLen;

    public static int unsignedToBytes(byte b) {
        // Widens a byte to the range 0 to 255, so 0x80 becomes 128 instead of sign-extending
        // before being shifted into the length.
        return b & 0xFF;
    }

    @Override
    public byte[] packageData(byte[] data) {
        return data;
    }

    @Override
    public ArrayList<byte[]> dispatchPackageData(byte[] data, int validCount) {
        // rcvLen is the count buffered before this call and is not updated while header bytes are
        // appended; pos tracks how much of data has been consumed.
        int pos = 0, rcvLen = mUnfinishedPkg.length();
        ArrayList<byte[]> packages = new ArrayList<byte[]>();
        if (rcvLen > 0) {
            // Still short of a complete header: keep everything and wait for more.
            if (rcvLen + validCount < MIN_LEN) {
                mUnfinishedPkg.append(data, 0, validCount);
                return packages;
            }

            // mPkgLen 小于等于0表示包头数据不够
            if (mPkgLen <= 0) {
                // A full header is buffered but no length was parsed, which the buffering below
                // never produces, so the buffer is dropped.
                if (rcvLen >= MIN_LEN) {
                    mUnfinishedPkg.clear();
                    return packages;
                }
                // Takes only the bytes that complete the header, so pos then points just past the
                // header within data.
                mUnfinishedPkg.append(data, 0, MIN_LEN - rcvLen);
                pos += MIN_LEN - rcvLen;
                // 从包头中读取包长度
                mPkgLen = (unsignedToBytes((byte) (mUnfinishedPkg.byteAt(1))) << 24)
                        | (unsignedToBytes((byte) (mUnfinishedPkg.byteAt(2))) << 16)
                        | (unsignedToBytes((byte) (mUnfinishedPkg.byteAt(3))) << 8)
                        | unsignedToBytes((byte) (mUnfinishedPkg.byteAt(4)));
                // A length smaller than a header cannot describe a package.
                if (mPkgLen < MIN_LEN) {
                    mPkgLen = 0;
                    mUnfinishedPkg.clear();
                    return packages;
                }
            }

            // Still incomplete: append the rest of the chunk and keep mPkgLen for the next call.
            if (rcvLen + validCount < mPkgLen) {
                mUnfinishedPkg.append(data, pos, validCount - pos);
                return packages;
            }

            // The package's last byte lies at mPkgLen - rcvLen - 1 in this chunk; e.g. with a
            // length of 30 and 10 bytes buffered, data[19] must be TN_ETX.
            if (data[mPkgLen - rcvLen - 1] != TN_ETX) {
                mUnfinishedPkg.clear();
                return packages;
            }

            // Appends exactly the bytes that complete the package; in that example with pos 0 it
            // appends data[0..20) and pos becomes 20, where the next package should start.
            mUnfinishedPkg.append(data, pos, mPkgLen - pos - rcvLen);

            packages.add(mUnfinishedPkg.toByteArray());
            pos += (mPkgLen - pos - rcvLen);
        }
        // From here the buffer is empty and parsing restarts at pos.
        mPkgLen = 0;
        mUnfinishedPkg.clear();

        // Scanning stops at the first byte that is not TN_STX, and the rest of the chunk is
        // dropped.
        while (pos < validCount && data[pos] == TN_STX) {
            // 不够一个包头的数据
            if ((pos + MIN_LEN) > validCount) {
                // Fewer bytes than a header remain: buffer them with mPkgLen 0 so the next call
                // completes the header.
                mUnfinishedPkg.append(data, pos, validCount - pos);
                mPkgLen = 0;
                break;
            }

            // e.g. length bytes 00 00 01 2C give 300; a first length byte of 0x80 or more makes
            // the result negative, which fails the check below.
            mPkgLen = (unsignedToBytes(data[pos + 1]) << 24)
                    | (unsignedToBytes(data[pos + 2]) << 16)
                    | (unsignedToBytes(data[pos + 3]) << 8)
                    | unsignedToBytes(data[pos + 4]);

            if (mPkgLen < MIN_LEN) {
                mPkgLen = 0;
                break;
            }

            // The package runs past this chunk: buffer its start and keep mPkgLen as the target
            // for the next call.
            if ((pos + mPkgLen) > validCount) {
                mUnfinishedPkg.append(data, pos, validCount - pos);
                break;
            }

            // No end marker where the length says it should be: stop, dropping this and any later
            // bytes.
            if (data[pos + mPkgLen - 1] != TN_ETX) {
                break;
            }

            byte[] newPackage = new byte[mPkgLen];
            System.arraycopy(data, pos, newPackage, 0, mPkgLen);
            packages.add(newPackage);
            pos += mPkgLen;
        }

        return packages;
    }
}
