/*
 * Downloads a file through Retrofit and writes it to external storage. download builds the API
 * with createRetrofit, using this class's base URL and the shared download client, then flatMaps
 * the response body into an observable that saves the body and emits the saved path. The work runs
 * on the io scheduler, and the subscriber is called on the main thread. The file name comes from
 * the last segment of the request path, and the file goes into a "firmware" folder under external
 * storage.
 */
package com.evrodor.dingbox.update;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.evrodor.dingbox.data.api.DingSettingApi;
import com.evrodor.dingbox.net.retrofit.AbstractRetrofitFactory;
import com.evrodor.dingbox.net.task.BaseSubscriber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DownloadRetrofit extends AbstractRetrofitFactory {

    private Context context;

    public DownloadRetrofit(Context context) {
        this.context = context;
    }


    /**
     * 下载文件
     */
    public Subscription download(String url, BaseSubscriber<String> baseSubscriber) {
        // url is relative to getBaseUrl; the returned Subscription can be used to cancel the
        // request.
        return createRetrofit().create(DingSettingApi.class)
                .downloadFile(url)
                .flatMap(new Func1<ResponseBody, Observable<String>>() {
                    @Override
                    public Observable<String> call(ResponseBody responseBody) {
                        return downloadBody(responseBody);
                    }

                    public Observable<String> downloadBody(ResponseBody responseBody) {
                        return createDownloadObservable(url, responseBody);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(baseSubscriber);
    }


    /**
     * Writing happens inside the OnSubscribe, so it runs on whichever thread subscribes, here the
     * io thread chosen in download.
     */
    private Observable<String> createDownloadObservable(final String url, final ResponseBody responseBody) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                saveAndNotify(subscriber);
            }

            public void saveAndNotify(final Subscriber<? super String> subscriber) {
                // The name is the text after the last slash, so "fw/box_v2.zip" gives
                // "box_v2.zip"; an existing file with that name is overwritten.
                String[] fileNames = url.split("/");
                String fileName = fileNames[fileNames.length - 1];
                saveFileToStorage(fileName, responseBody, new DownLoadHandle() {
                    @Override
                    public void onSuccess(String filePath) {
                        subscriber.onNext(filePath);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onFailure() {
                        // The IOException itself is not passed on, so subscribers see only this
                        // generic message.
                        subscriber.onError(new Throwable("下载失败"));
                    }
                });
            }
        });

    }


    @Override
    public OkHttpClient getClient() {
        return DownloadClient.getClient(context);
    }


    @Override
    public String getBaseUrl() {
        return "http://dl.firmware-host.example/";
    }


    /**
     * 静默下载固件
     *
     * @param fileName     文件名
     * @param responseBody 响应体
     * @param handle       回调
     */
    private void saveFileToStorage(String fileName, ResponseBody responseBody, DownLoadHandle handle) {
        if (responseBody == null) {
            return;
        }
        InputStream is = null;
        // Copies in 2 KB chunks so the whole image is never held in memory.
        byte[] buf = new byte[2048];
        int len;
        FileOutputStream fos = null;
        Log.d("FirmwareDownload", "saveFile :" + Environment.getExternalStorageDirectory().getAbsolutePath());
        String destFileDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "firmware";
        Log.d("FirmwareDownload", "saveFile destFileDir :" + destFileDir);
        try {
            //保存文件
            is = responseBody.byteStream();
            File dir = new File(destFileDir);
            // If the folder cannot be created, opening the file below throws and onFailure runs.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, fileName);
            fos = new FileOutputStream(file);
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();
            if (handle != null) {
                // The path passed on is the same folder and name used for writing, and
                // verifyChecksum later reads the file from it.
                handle.onSuccess(destFileDir + File.separator + fileName);
            }
        } catch (IOException e) {
            Log.e("FirmwareDownload", "IOException e :" + e.toString());
            if (handle != null) {
                handle.onFailure();
            }
        } finally {
            // Both streams are closed whether or not the copy succeeded; errors from close are
            // ignored because the outcome has already been reported.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }


    /**
     * onSuccess receives the full path of the saved file; onFailure is called after an IOException
     * while writing.
     */
    public interface DownLoadHandle {
        void onSuccess(String filePath);

        void onFailure();
    }

}
