package com.evrodor.dingbox.net.task;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public abstract class AbstractModelLoader<TResponse> extends AsyncTaskLoader<TResponse> {

    private Exception mException;

    protected TResponse mData;

    protected AbstractModelLoader(Context context) {
        super(context);
    }

    /**
     * Cached data is delivered at once; a reload runs only when the content changed or nothing is
     * cached.
     */
    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }

        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(TResponse data)
    {
        // A load that finishes after reset is dropped, so no cache is kept for a reset loader.
        if (isReset()) {
            // The Loader has been reset; ignore the result.
            return;
        }
        if (mException == null) {
            // Keep the data and exception in sync.
            mData = data;
        } else {
            // Clear the cached data when an error occurred.
            mData = null;
        }

        super.deliverResult(data);
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        super.onReset();
        // Stops the loader and cancels any running load before the cache is cleared.
        onStopLoading();

        mData = null;
    }
}
