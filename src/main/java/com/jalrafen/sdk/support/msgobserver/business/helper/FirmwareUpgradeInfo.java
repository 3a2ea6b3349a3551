/*
 * Carries one firmware upgrade: parseFrom copies in the server's offer (version, download URL,
 * detail, description URL, declared size, force flag), and the class also holds the firmware bytes
 * plus counters that track sending them in packages. Once setFirmware supplies the image and
 * setPackegeSize the package length, getIdentifiedHeader and getTotalBlock read from that image.
 * As data goes out, incrementAck, addDataPostion and addFirmwareSize advance, and addFirmwareSize
 * turns the bytes sent into a whole percent. Most setters return this for chaining, and reset
 * clears only the block and ack counters.
 */
package com.jalrafen.sdk.support.msgobserver.business.helper;

import com.jalrafen.protocol.memobox.MemoBox;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.memobox.bledevice.entities.SpotarPatchDataEntry;

import java.io.File;
import java.util.ArrayList;

public class FirmwareUpgradeInfo {

    /**
     * Number of bytes that getIdentifiedHeader copies out of the image.
     */
    public static final int HEADER_LEN = 12;

    public static final  int PACKAGE_MAX_NUM_ON_FLY = 13 ;
    public static final  int PACKAGE_MIN_NUM_ON_FLY = 3 ;

    /**
     * 升级的数据块
     */
    private ArrayList<SpotarPatchDataEntry> spotarPatchDataList;


    /**
     * Offset in the image where that header begins; with the default 4 the header spans bytes 4 to
     * 15.
     */
    private int mHeaderStart = 4;

    private String mNewVersion;
    private String mUrl;
    private String mDetail;
    private String mDescUrl;
    private int mFirmwareSize;
    private boolean mIsForceUpdate;
    private long mUpdateTime;
    private byte[] mFirmware;
    private boolean mIsUpgrading;
    private int mProgress;
    private File mFile;
    private int mBlockNum = 0;
    private int mAckNum = 0;
    private int mPackegeSize;
    /**
     * Bytes counted as sent so far; setFirmware zeroes it and addFirmwareSize raises it.
     */
    private int sendFirmwaredSize;
    private int dataPostion;
    private int currentWriteSize;


    public int getCurrentWriteSize() {
        return currentWriteSize;
    }

    public void setCurrentWriteSize(int currentWriteSize) {
        this.currentWriteSize = currentWriteSize;
    }

    public int getDataPostion() {
        return dataPostion;
    }

    public void addDataPostion() {
        this.dataPostion ++;
    }

    public ArrayList<SpotarPatchDataEntry> getSpotarPatchDataList() {
        return spotarPatchDataList;
    }

    public void setSpotarPatchDataList(ArrayList<SpotarPatchDataEntry> spotarPatchDataList) {
        this.spotarPatchDataList = spotarPatchDataList;
    }

    /**
     * A null response leaves every field unchanged; otherwise the update time is stamped with the
     * local clock, not taken from the response.
     */
    public void parseFrom(MemoBox.UpdateMemoBoxRomRsp updateMemoBoxRomRsp) {
        if (updateMemoBoxRomRsp != null) {
            mUrl = updateMemoBoxRomRsp.getDownloadUrl();
            mNewVersion = updateMemoBoxRomRsp.getNewVersion();
            mDetail = updateMemoBoxRomRsp.getDetail();
            mDescUrl = updateMemoBoxRomRsp.getDescUrl();
            mFirmwareSize = updateMemoBoxRomRsp.getFirmwareSize();
            mIsForceUpdate = updateMemoBoxRomRsp.getIsForceUpdate();
            mUpdateTime = System.currentTimeMillis();
        }
    }

    public String getNewVersion() {
        return mNewVersion;
    }

    public FirmwareUpgradeInfo setNewVersion(String newVersion) {
        mNewVersion = newVersion;
        return this;
    }

    public String getUrl() {
        return mUrl;
    }

    public FirmwareUpgradeInfo setUrl(String url) {
        mUrl = url;
        return this;
    }

    public String getDetail() {
        return mDetail;
    }

    public FirmwareUpgradeInfo setDetail(String detail) {
        mDetail = detail;
        return this;
    }

    public byte[] getFirmware() {
        return mFirmware;
    }

    public FirmwareUpgradeInfo setFirmware(byte[] firmware) {
        mFirmware = firmware;
        // Starts the sent-byte count over for the new image, though mProgress keeps its old value
        // until the next addFirmwareSize.
        sendFirmwaredSize = 0;
        return this;
    }

    public byte[] getIdentifiedHeader() {
        byte[] header = new byte[HEADER_LEN];
        // Requires mFirmware to be set and at least mHeaderStart + 12 bytes long, otherwise
        // arraycopy throws.
        System.arraycopy(mFirmware, mHeaderStart, header, 0, header.length);
        return header;
    }

    public int getHeaderStart() {
        return mHeaderStart;
    }

    public FirmwareUpgradeInfo setHeaderStart(int headerStart) {
        mHeaderStart = headerStart;
        return this;
    }

    public int getBlockNum() {
        return mBlockNum;
    }

    public FirmwareUpgradeInfo setBlockNum(int blockNum) {
        mBlockNum = blockNum;
        return this;
    }

    public int getAckNum() {
        return mAckNum;
    }

    public FirmwareUpgradeInfo setAckNum(int ackNum) {
        mAckNum = ackNum;
        return this;
    }

    /**
     * Pre-increments, so the first call after reset returns 1.
     */
    public int incrementAck() {
        mAckNum++;
        return mAckNum;
    }

    /**
     * Leaves progress, sent bytes, data position and the image untouched.
     */
    public void reset() {
        mAckNum = 0;
        mBlockNum = 0;
    }

    public int getTotalBlock() {
        // Integer division drops a partial last package: a 1000-byte image with 240-byte packages
        // gives 4. setPackegeSize must first set a non-zero size, or this throws
        // ArithmeticException.
        return mFirmware.length / mPackegeSize;
    }

    public String getDescUrl() {
        return mDescUrl;
    }

    public FirmwareUpgradeInfo setDescUrl(String descUrl) {
        mDescUrl = descUrl;
        return this;
    }

    public int getFirmwareSize() {
        return mFirmwareSize;
    }

    public FirmwareUpgradeInfo setFirmwareSize(int firmwareSize) {
        mFirmwareSize = firmwareSize;
        return this;
    }

    public boolean isForceUpdate() {
        return mIsForceUpdate;
    }

    public FirmwareUpgradeInfo setIsForceUpdate(boolean isForceUpdate) {
        mIsForceUpdate = isForceUpdate;
        return this;
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }

    public FirmwareUpgradeInfo setUpdateTime(long updateTime) {
        mUpdateTime = updateTime;
        return this;
    }

    public boolean isUpgrading() {
        return mIsUpgrading;
    }

    public FirmwareUpgradeInfo setIsUpgrading(boolean isUpgrading) {
        mIsUpgrading = isUpgrading;
        return this;
    }

    public File getFile() {
        return mFile;
    }

    public FirmwareUpgradeInfo setFile(File file) {
        mFile = file;
        return this;
    }

    public int getProgress() {
        return mProgress;
    }

    public FirmwareUpgradeInfo setProgress(int progress) {
        mProgress = progress;
        return this;
    }

    public void addFirmwareSize(int size) {
        LogUtils.e("progress", "mFirmwareSize="+sendFirmwaredSize+", mFirmware.length="+mFirmware.length+", mProgress="+mProgress+", size="+size);
        sendFirmwaredSize+=size;
        // The double division keeps fractions before flooring: 500 of 2000 bytes gives 25, and
        // 1999 of 2000 gives 99, so 100 appears only once every byte is counted.
        mProgress =(int)(Math.floor((double) sendFirmwaredSize/mFirmware.length*100.0));
    }


    public FirmwareUpgradeInfo setPackegeSize(int packegeSize) {
        this.mPackegeSize = packegeSize;
        return this;
    }


}
