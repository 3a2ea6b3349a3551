/*
 * Holds the signed-in user's profile in the package-visible mUser field and routes profile changes
 * through it. loadLocal fills it from the first stored user row and onLogout blanks it. The try
 * and do methods edit it, save it with saveToDB and hand it to the core business manager.
 * sendFeedback picks one local log file by date and keeps at most its last MAX_LOG_SIZE bytes. It
 * gzips them and either uploads the archive over HTTP or passes the compressed bytes to the
 * business manager with the email and message. Until loadLocal runs, every method works on an
 * empty entity.
 */
package com.jalrafen.sdk.memobox;

import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.data.db.struct.UserInfoEntity;
import com.jalrafen.sdk.utils.tools.DeviceUtils;
import com.jalrafen.sdk.utils.tools.FileHttpUtils;
import com.jalrafen.sdk.utils.tools.MD5Generator;
import com.jalrafen.sdk.utils.tools.StringUtils;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class MemoBoxAccountManager {

    private static final String LOG_TAG = MemoBoxAccountManager.class.getSimpleName();

    public void loadLocal() {
        // Resets to a blank entity first, so an empty user table leaves no earlier user's data
        // behind; only the first row of the list is used.
        mUser = new UserInfoEntity();
        List<UserInfoEntity> userlist = BaseApplication.mQQCore.mDBDataController.getUserInfo();
        if (userlist != null && userlist.size() != 0) {
            mUser = userlist.get(0);
        } else {
            LogUtils.e(LOG_TAG, String.format("loadLocal: user info : null"));
        }
    }

    public void onLogout() {
        // Replaces the entity instead of clearing it, so a reference handed out earlier by
        // getUserInfo still holds the old data.
        mUser = new UserInfoEntity();
    }

    public UserInfoEntity getUserInfo() {
        return mUser;
    }

    public void tryUpdateUserInfo(String nickName) {
        LogUtils.i(LOG_TAG, String.format("try to change nickname %s", nickName));
        // Only the in-memory entity changes here; nothing is saved to the database before the
        // business manager sends the update.
        mUser.nick_name = nickName;
        BaseApplication.mQQCore.mBusinessManager.updateUserInfo(mUser);
    }

    public void doUpdateUserInfo(UserInfoEntity userEntity) {
        LogUtils.i(LOG_TAG, "doUpdateUserInfo,login_type:" + userEntity.login_type + ",mail:" + userEntity.email + ",tel:" + userEntity.tel + ",healthid:" + userEntity.healthid);
        // Merges the incoming entity into the existing one, then saves the merged result.
        mUser.update(userEntity);
        mUser.saveToDB();
    }

    public void doSetUserInfo(UserInfoEntity userEntity) {
        // Saves mUser as it stands, then issues message request 6 through the business manager.
        mUser.saveToDB();
        BaseApplication.mQQCore.mBusinessManager.sendMsgReq(6);
    }

    public void verifyPassword(String password) {
        BaseApplication.mQQCore.mBusinessManager.verifyPassword(password);
    }

    public void tryChangeUserPassword(String oldPassword, String newPassword) {
        BaseApplication.mQQCore.mBusinessManager.changeUserPassword(oldPassword, newPassword);
    }

    public void tryUpdateHeadPortrait(byte[] headPortraitData, String headPortraitFormat) {
        // The log line carries the hex form of the whole byte array.
        LogUtils.i(LOG_TAG, String.format("try to change head portrait %s", MD5Generator.byteToHexString(headPortraitData)));
        mUser.head_portrait_md5 = headPortraitData;
        mUser.head_portrait_format = headPortraitFormat;
        // Unlike the nickname update, the new portrait is saved locally before the update is sent.
        mUser.saveToDB();
        BaseApplication.mQQCore.mBusinessManager.updateUserInfo(mUser);
    }

    public void sendFeedback(final String email, final String content, boolean gunzip, String onDate) {

        LogUtils.i(LOG_TAG, "-------account-----" + getUserInfo().toString());
        LogUtils.i(LOG_TAG, "-----------" + DeviceUtils.getPhoneDeviceString(BaseApplication.getContext()));

        String path = BaseApplication.getContext().getFilesDir().getAbsolutePath();
        File file = new File(path);

        // Keeps only names with the configured log prefix and suffix; File.list returns null if
        // the directory cannot be read, and each later check guards against that.
        String[] fileNames = file.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String filename) {

                return filename.startsWith(SDKSetting.LOGFILE_PREFIX) && filename.endsWith(SDKSetting.LOGFILE_SUFFIX);
            }
        });

        String fileName = "";
        String date = onDate;
        // With no date given, today's date in the date format is used to match file names.
        if (StringUtils.isEmpty(onDate)) {
            date = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE);
        }
        // The first listed name containing the date wins; the order comes from File.list and is
        // not sorted here.
        for (int i = 0; fileNames != null && i < fileNames.length; i++) {
            if (fileNames[i].contains(date)) {
                fileName = fileNames[i];
                break;
            }
        }
        // If no name contains the date, the last entry of the listing is sent instead.
        if (StringUtils.isEmpty(fileName) && fileNames != null && fileNames.length > 0) {
            fileName = fileNames[fileNames.length - 1];
        }

        if (fileNames != null && !StringUtils.isEmpty(fileName)) {
            File logfile;
            int maxlength = MAX_LOG_SIZE;
            long offset = 0;
            FileInputStream fis = null;
            GZIPOutputStream gos = null;
            logfile = new File(path + "/" + fileName);
            // Keeps only the tail of a large file: for a 1,000,000-byte log the offset is 400,000
            // and the newest 600,000 bytes are read.
            if (logfile.length() > maxlength) {
                offset = logfile.length() - maxlength;
                LogUtils.e(LOG_TAG, "sendFeedback: log file is too large，" + " skip " + offset);
            }
            LogUtils.d(LOG_TAG, "sendFeedback: " + email + " with attachment " + fileName);

            // The size is at most MAX_LOG_SIZE, so it fits in an int.
            byte[] data = new byte[(int) (logfile.length() - offset)];
            try {

                fis = new FileInputStream(logfile);
                fis.skip(offset);
                fis.read(data);

                if (gunzip) {
                    // upload the compressed log file over HTTP
                    fileName = date + "." + System.currentTimeMillis() + ".log.gz";
                    File gzfile = new File(path + "/" + fileName);
                    gos = new GZIPOutputStream(new FileOutputStream(gzfile));
                    gos.write(data);
                    gos.flush();
                    gos.close();
                    // The upload runs asynchronously, so this method returns before the transfer
                    // finishes.
                    FileHttpUtils.HttpReq httpReq = new FileHttpUtils.HttpReq();
                    httpReq.setFile(gzfile);
                    httpReq.setUrl(SDKSetting.SERVER_URL_CRASHREPORT + "?filename=" + fileName);
                    FileHttpUtils.FileUploadAsyncTask asyncTask = new FileHttpUtils.FileUploadAsyncTask(null, true);
                    asyncTask.execute(httpReq);

                } else {
                    // Compresses in memory; closing the gzip stream writes its trailer before
                    // bos.toByteArray is read.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    gos = new GZIPOutputStream(bos);

                    gos.write(data);
                    gos.flush();
                    gos.close();

                    // The attachment name joins the date, the email and the account from the
                    // account manager, and gets a .log.gz suffix below.
                    fileName = date + "_" + email + "_" + BaseApplication.mQQCore.mAccountManager.getAccount();
                    BaseApplication.mQQCore.mBusinessManager.sendFeedback(email, content, fileName + ".log.gz", bos.toByteArray());

                }
            } catch (FileNotFoundException e) {
                LogUtils.e(LOG_TAG, e);
            } catch (IOException e) {
                LogUtils.e(LOG_TAG, e);
            } finally {
                // Both streams are closed in finally, so an exception while reading or compressing
                // still releases the file handle.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        LogUtils.e(LOG_TAG, e);
                    }
                }
                if (gos != null) {
                    try {
                        gos.close();
                    } catch (IOException e) {
                        LogUtils.e(LOG_TAG, e);
                    }
                }
            }
        }
    }

    /**
     * Current user; loadLocal and onLogout replace it, and the other methods change it in place.
     */
    UserInfoEntity mUser = new UserInfoEntity();

    /**
     * Byte cap on the log tail sent with feedback.
     */
    private static final int MAX_LOG_SIZE = 600000;
}
