/*
 * Loader whose cached result is a Retrofit Response of the entity type. Stopping it defers to the
 * parent, which also cancels any running load.
 */
package com.evrodor.dingbox.net.task;

import android.content.Context;

import retrofit2.Response;

public abstract class RetrofitModelLoader<TEntity> extends AbstractModelLoader<Response<TEntity>> {

  protected RetrofitModelLoader(Context context) {
    super(context);
  }

  @Override
  protected void onStopLoading() {
    super.onStopLoading();
  }
}
