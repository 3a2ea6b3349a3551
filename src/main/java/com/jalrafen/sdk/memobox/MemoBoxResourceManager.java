/*
 * Manages image resources identified by their MD5: it checks for a local file named after the MD5,
 * asks the server for a download URL, and later uploads or downloads the file itself. Each try*
 * method registers a listener in mDownloadUrlListenerMap under the hex form of the MD5 and sends
 * the request. When the server replies, handleGetResourceDownloadUrl finds that listener by the
 * reply's MD5 and calls it, so a reply only has an effect if a try* call came first. The default
 * head-portrait listener removes its entry, downloads the file and then notifies the UI; the
 * friend listener only records the URL.
 */
package com.jalrafen.sdk.memobox;

import android.content.Context;

import com.jalrafen.protocol.memobox.Resource;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.data.db.struct.FriendInfoEntity;
import com.jalrafen.sdk.support.data.db.struct.UserInfoEntity;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;
import com.jalrafen.sdk.utils.tools.FileHttpUtils;
import com.jalrafen.sdk.utils.tools.FileUtils;
import com.jalrafen.sdk.utils.tools.MD5Generator;
import com.jalrafen.sdk.utils.tools.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;

public class MemoBoxResourceManager {
  private static final String LOG_TAG = MemoBoxResourceManager.class.getSimpleName();
  /**
   * Only handleMissedResourceDownload uses this, to build its download task.
   */
  private Context mContext;

  /**
   * Resource Download Url Callback
   */
  public interface GetResourceDownloadUrlListener {
    /**
     * notify user that resource web url received
     *
     * @param resource - Resource
     */
    void onReceive(Resource.WebResource resource);
  }

  /**
   * Keys come from MD5Generator.byteToHexString on both the put and the lookup side. A second
   * request for the same MD5 replaces the earlier listener, and an entry is removed only when its
   * listener runs.
   */
  private Map<String, GetResourceDownloadUrlListener> mDownloadUrlListenerMap;
  private GetResourceDownloadUrlListener mHeadPortraitDownloadUrlListener
      = new GetResourceDownloadUrlListener() {
    @Override
    public void onReceive(Resource.WebResource resource) {
      // Removing the entry before downloading means a repeated reply for the same MD5 finds no
      // listener and is ignored.
      mDownloadUrlListenerMap.remove(MD5Generator.byteToHexString(resource.getMd5().toByteArray()));
      handleMissedResourceDownload(resource);
    }
  };

  public MemoBoxResourceManager(Context context) {
    mDownloadUrlListenerMap = new HashMap<>();
    mContext = context;
  }

  /**
   * send request to get the image url from server
   *
   * @param imageMd5 - image md5 value
   * @param listener - callback, the head portrait listener is used if null
   * @return 0 if the request was sent, otherwise -1
   */
  public int tryGetImageDownloadUrl(byte[] imageMd5, GetResourceDownloadUrlListener listener) {
    int result = 0;

    // An empty MD5 and an image that is already on disk both give -1, so callers cannot tell the
    // two cases apart from the result.
    if (!StringUtils.isEmpty(imageMd5) && !isResourceExists(imageMd5)) {
      LogUtils.d(LOG_TAG, String.format("tryGetImageDownloadUrl:  %s",
          new String(Hex.encodeHex(imageMd5))));

      if (listener == null) {
        listener = mHeadPortraitDownloadUrlListener;
      }

      // Hex.encodeHex above is used only for logging, while the map key uses the same helper as
      // the lookup in handleGetResourceDownloadUrl.
      mDownloadUrlListenerMap.put(MD5Generator.byteToHexString(imageMd5),
          listener);
      BaseApplication.mQQCore.mBusinessManager.sendWebDownloadResourceReq(imageMd5);
    } else {
      result = -1;
    }

    return result;
  }

  /**
   * send request to get your own head portrait
   *
   * @param user - UserInfo in db
   * @return 0 if the request was sent, otherwise -1
   */
  public int tryGetUserHeadPortrait(final UserInfoEntity user) {
    int result = 0;

    // A null user, an empty MD5 or an image that is already on disk sends no request.
    if (user == null ||
        StringUtils.isEmpty(user.head_portrait_md5) ||
        isResourceExists(user.head_portrait_md5)) {
      result = -1;
    } else {
      LogUtils.d(LOG_TAG, String.format("tryGetUserHeadPortrait:  %s",
          new String(Hex.encodeHex(user.head_portrait_md5))));

      mDownloadUrlListenerMap.put(MD5Generator.byteToHexString(user.head_portrait_md5),
          mHeadPortraitDownloadUrlListener);
      BaseApplication.mQQCore.mBusinessManager.sendWebDownloadResourceReq(user.head_portrait_md5);
    }

    return result;
  }

  /**
   * send request to get friend's head portrait url
   *
   * @param friend - FriendInfo entity
   * @return 0 if the request was sent, otherwise -1
   */
  public int tryGetFriendHeadPortrait(final FriendInfoEntity friend) {
    int result = 0;

    if (StringUtils.isEmpty(friend.head_portrait_md5) || isResourceExists(friend.head_portrait_md5)) {
      result = -1;
    } else {
      LogUtils.d(LOG_TAG, String.format("tryGetFriendHeadPortrait: %s", friend.accountid));

      // Unlike the head-portrait listener, this one starts no download; it only stores the URL on
      // the friend entity.
      GetResourceDownloadUrlListener listener =  new GetResourceDownloadUrlListener() {
        @Override
        public void onReceive(Resource.WebResource resource) {
          // Removing by the friend's MD5 matches the key this listener was stored under, because
          // the lookup only succeeds when the reply's MD5 maps to that key.
          mDownloadUrlListenerMap.remove(MD5Generator.byteToHexString(friend.head_portrait_md5));
          friend.head_portrait_url = resource.getUrl();
        }
      };

      mDownloadUrlListenerMap.put(MD5Generator.byteToHexString(friend.head_portrait_md5), listener);
      BaseApplication.mQQCore.mBusinessManager.sendWebDownloadResourceReq(friend.head_portrait_md5);
    }

    return result;
  }

  /**
   * Pass a received resource download url to its registered listener
   *
   * @param resource - Resource
   */
  public void handleGetResourceDownloadUrl(Resource.WebResource resource) {
    LogUtils.d(LOG_TAG, String.format("handleGetResourceDownloadUrl: %s", resource.getUrl()));
    // A reply whose MD5 has no registered listener is dropped without a log entry.
    GetResourceDownloadUrlListener listener = mDownloadUrlListenerMap.get(
        MD5Generator.byteToHexString(resource.getMd5().toByteArray()));

    if(listener != null) {
      listener.onReceive(resource);
    }
  }

  /**
   * upload images to file-server
   *
   * @param resourceList -
   *            Resource List that should be uploaded to file-server
   */
  public void handleMissedResourceUpload(List<Resource.WebResource> resourceList) {
    if (resourceList != null) {
      LogUtils.d(LOG_TAG, String.format("handleMissedResourceUpload num: %d", resourceList.size()));

      List<FileHttpUtils.HttpReq> reqList = new ArrayList<>();

      for (Resource.WebResource resource : resourceList) {
        // Uses the same hex-MD5 file naming as handleMissedResourceDownload and isResourceExists.
        String fileName = FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(
            resource.getMd5().toByteArray()));

        File file = new File(fileName);

        // A missing file only removes that resource from the batch; the remaining files are still
        // uploaded.
        if (!file.exists()) {
          LogUtils.e(LOG_TAG, String.format("%s not exists", fileName));
          continue;
        }

        LogUtils.d(LOG_TAG, "Missed:" + resource.getUrl());
        FileHttpUtils.HttpReq req = new FileHttpUtils.HttpReq();

        req.setFile(file);
        req.setUrl(resource.getUrl());
        reqList.add(req);
      }

      // Every request goes into a single task, and the null listener means no completion callback
      // follows.
      FileHttpUtils.FileUploadAsyncTask uploadTask =
          new FileHttpUtils.FileUploadAsyncTask(null, false);
      FileHttpUtils.HttpReq[] reqArr = new FileHttpUtils.HttpReq[reqList.size()];
      reqList.toArray(reqArr);

      uploadTask.execute(reqArr);
    }
  }

  /**
   * download image from file-server and notify the UI when done
   *
   * @param resource - Image
   */
  public void handleMissedResourceDownload(final Resource.WebResource resource) {
    if (resource != null) {
      // The hex MD5 serves both as the local file name and as the identifier in the log lines.
      final String fileName = MD5Generator.byteToHexString(resource.getMd5().toByteArray());
      LogUtils.i(LOG_TAG, String.format("handleMissedResourceDownload %s", fileName));

      FileHttpUtils.FileDownloadAsyncTask asyncTask =
          new FileHttpUtils.FileDownloadAsyncTask(mContext,
              new FileHttpUtils.OnTaskCompletedListener() {
                @Override
                public void OnTaskCompleted(FileHttpUtils.HttpReq[] reqArray, Integer ret) {
                  // Success is judged by whether the target file exists afterwards; ret is only
                  // logged. If the file is missing, the UI is never notified.
                  if (!new File(FileUtils.getOutImageFilePath(fileName)).exists()) {
                    LogUtils.e(LOG_TAG, String.format("download of %s failed: %s", fileName, ret));
                    return;
                  }
                  UIMessage message = new UIMessage();
                  message.mCmdCode = 32101;
                  // The raw MD5 bytes tell the UI which image is now available.
                  message.obj = resource.getMd5().toByteArray();
                  message.code = 0;
                  BaseApplication.mQQCore.mBusinessManager.getBaseBusiness(1).notifyUI(10, message);
                }
              });
      FileHttpUtils.HttpReq httpReq = new FileHttpUtils.HttpReq();
      // The file is written to the path isResourceExists checks, so later try* calls for this MD5
      // return -1.
      File file = new File(FileUtils.getOutImageFilePath(fileName));
      httpReq.setUrl(resource.getUrl());
      httpReq.setFile(file);
      asyncTask.execute(httpReq);
    }
  }

  /**
   * check if resource exists as a local image file
   *
   * @param resourceMd5 -
   *            md5 of resource
   * @return true if exists, otherwise return false
   */
  public boolean isResourceExists(byte[] resourceMd5) {
    boolean result;

    // Treats an empty MD5 as "not on disk" instead of building a path from it.
    if (StringUtils.isEmpty(resourceMd5)) {
      result = false;
    } else {
      File file = new File(FileUtils.getOutImageFilePath(
          MD5Generator.byteToHexString(resourceMd5)));
      result = file.exists();
    }

    return result;
  }
}
