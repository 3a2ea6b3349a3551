package com.jalrafen.sdk.utils.tools;

import android.content.Context;
import android.os.AsyncTask;

import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.net.http.HttpSendManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.entity.FileEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * 上传下载工具类
 */

public class FileHttpUtils {

    /**
     * Log tag shared by both tasks.
     */
    private final static String LOG_TAG = FileHttpUtils.class.getSimpleName();

    /**
     * Receives the same request array the task was executed with, plus the task's return code.
     */
    public interface OnTaskCompletedListener {
        public void OnTaskCompleted(HttpReq[] httpReq, final Integer ret);
    }

    /**
     * 文件上传类
     */
    public static class FileUploadAsyncTask extends AsyncTask<HttpReq, Integer, Integer> {
        /**
         * Uploads each request's file to its URL, one after another in the order given.
         */
        private OnTaskCompletedListener mListener;
        /**
         * When true, a file is deleted only after its upload returns 0.
         */
        private boolean mIsCompleteDelete = false;
        private HttpReq[] mReqArray = null;

        public FileUploadAsyncTask(OnTaskCompletedListener listener, boolean isCompleteDel) {
            this.mListener = listener;
            this.mIsCompleteDelete = isCompleteDel;
        }

        /**
         * This method can call publishProgress() to publish updates on the UI thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         */
        @Override
        protected Integer doInBackground(HttpReq... params) {
            // Kept so onPostExecute can hand the requests back to the listener.
            mReqArray = params;
            int ret = 0;
            for (int i = 0; i < params.length; i++) {
                LogUtils.i(LOG_TAG, String.format("start upload %s ", params[i].getFile().getName()));
                // Each file is sent as a raw application/octet-stream body.
                FileEntity httpEntity = new FileEntity(params[i].getFile(),
                        "application/octet-stream");
                HttpEntityWrapper httpEntityWrapper = new HttpEntityWrapper(httpEntity);
                // A non-zero result leaves the file in place and does not stop the remaining
                // uploads.
                int result = HttpSendManager.sendUploadPost(
                        params[i].getUrl(), httpEntityWrapper, null);
                if (0 == result && mIsCompleteDelete) {
                    params[i].getFile().delete();
                }
                if (0 != result) {
                    ret = result;
                }

            }
            // 0 only when every upload returned 0, otherwise the last non-zero upload result. The
            // listener cannot tell from this value which files failed.
            return ret;
        }

        /**
         * <p>Applications should preferably override {@link #onCancelled(Object)}.
         * This method is invoked by the default implementation of
         * {@link #onCancelled(Object)}.</p>
         * <p/>
         * <p>Runs on the UI thread after {@link #cancel(boolean)} is invoked and
         * {@link #doInBackground(Object[])} has finished.</p>
         *
         * @see #onCancelled(Object)
         * @see #cancel(boolean)
         * @see #isCancelled()
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * <p>Runs on the UI thread after {@link #cancel(boolean)} is invoked and
         * {@link #doInBackground(Object[])} has finished.</p>
         * <p/>
         * <p>The default implementation simply invokes {@link #onCancelled()} and
         * ignores the result. If you write your own implementation, do not call
         * <code>super.onCancelled(result)</code>.</p>
         *
         * @param doResult The result, if any, computed in
         *                 {@link #doInBackground(Object[])}, can be null
         * @see #cancel(boolean)
         * @see #isCancelled()
         */
        @Override
        protected void onCancelled(Integer doResult) {
            super.onCancelled(doResult);
        }


        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p/>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param doResult The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(Integer doResult) {
            super.onPostExecute(doResult);
            LogUtils.i(LOG_TAG, String.format("FileUploadAsyncTask Upload result %d", doResult));
            if (null != mListener) {
                // Runs on the UI thread. This is skipped when the task was cancelled.
                mListener.OnTaskCompleted(mReqArray, doResult);
            }
        }


        /**
         * Runs on the UI thread before {@link #doInBackground}.
         *
         * @see #onPostExecute
         * @see #doInBackground
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on the UI thread after {@link #publishProgress} is invoked.
         * The specified values are the values passed to {@link #publishProgress}.
         *
         * @param values The values indicating progress.
         * @see #publishProgress
         * @see #doInBackground
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * 文件下载类
     */
    public static class FileDownloadAsyncTask extends AsyncTask<HttpReq, Integer, Integer> {
        /**
         * Downloads each request's URL into its file, one after another.
         */
        private OnTaskCompletedListener mListener;
        private HttpReq[] mReqArray = null;
        /**
         * Used to look up the active network before each download.
         */
        private Context mContext = null;


        public FileDownloadAsyncTask(Context context, OnTaskCompletedListener listener) {
            mContext = context;
            mListener = listener;
        }

        /**
         * This method can call publishProgress() to publish updates on the UI thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         */
        @Override
        protected Integer doInBackground(HttpReq... params) {
            mReqArray = params;
            for (int i = 0; i < mReqArray.length; i++) {
                LogUtils.i(LOG_TAG, String.format("FileDownloadAsyncTask try to download %s", mReqArray[i].getFile().getName()));
                try {
                    // A malformed URL is logged and skipped, and the loop moves on to the next
                    // request.
                    URL url = new URL(mReqArray[i].getUrl());
                    HttpSendManager.download(url, mReqArray[i].getFile(),
                            NetworkUtil.getActiveNetworkInfo(mContext));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

            }
            // Always 0, whatever each download did.
            return 0;
        }

        /**
         * <p>Applications should preferably override {@link #onCancelled(Object)}.
         * This method is invoked by the default implementation of
         * {@link #onCancelled(Object)}.</p>
         * <p/>
         * <p>Runs on the UI thread after {@link #cancel(boolean)} is invoked and
         * {@link #doInBackground(Object[])} has finished.</p>
         *
         * @see #onCancelled(Object)
         * @see #cancel(boolean)
         * @see #isCancelled()
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * <p>Runs on the UI thread after {@link #cancel(boolean)} is invoked and
         * {@link #doInBackground(Object[])} has finished.</p>
         * <p/>
         * <p>The default implementation simply invokes {@link #onCancelled()} and
         * ignores the result. If you write your own implementation, do not call
         * <code>super.onCancelled(result)</code>.</p>
         *
         * @param doResult The result, if any, computed in
         *                 {@link #doInBackground(Object[])}, can be null
         * @see #cancel(boolean)
         * @see #isCancelled()
         */
        @Override
        protected void onCancelled(Integer doResult) {
            super.onCancelled(doResult);
        }


        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p/>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param doResult The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(Integer doResult) {
            super.onPostExecute(doResult);
            LogUtils.i(LOG_TAG, String.format("Download ret %d", doResult));
            if (null != mListener) {
                // Runs on the UI thread with the original requests. This is skipped when the task
                // was cancelled.
                mListener.OnTaskCompleted(mReqArray, doResult);
            }
        }


        /**
         * Runs on the UI thread before {@link #doInBackground}.
         *
         * @see #onPostExecute
         * @see #doInBackground
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on the UI thread after {@link #publishProgress} is invoked.
         * The specified values are the values passed to {@link #publishProgress}.
         *
         * @param values The values indicating progress.
         * @see #publishProgress
         * @see #doInBackground
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * One transfer: the local file, the remote URL and an optional caller object. Setters return
     * this so calls can be chained.
     */
    public static class HttpReq {
        private File mFile;
        private String mUrl;
        /**
         * Never read by the tasks. It only travels back to the listener inside the request array.
         */
        private Object mObj;

        public File getFile() {
            return mFile;
        }

        public HttpReq setFile(File file) {
            this.mFile = file;
            return this;
        }

        public String getUrl() {
            return mUrl;
        }

        public HttpReq setUrl(String mUrl) {
            this.mUrl = mUrl;
            return this;
        }

        public Object getObj() {
            return mObj;
        }

        public HttpReq setObj(Object obj) {
            this.mObj = obj;
            return this;
        }
    }
}
