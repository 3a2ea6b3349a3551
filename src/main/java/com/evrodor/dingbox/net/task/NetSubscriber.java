/*
 * BaseSubscriber whose items are this package's BaseResponse wrapping payload type D; it adds
 * nothing else.
 */
package com.evrodor.dingbox.net.task;

import com.evrodor.dingbox.net.BaseResponse;
import com.fernandocejas.frodo.annotation.RxLogSubscriber;

@RxLogSubscriber
public abstract class NetSubscriber<D> extends BaseSubscriber<BaseResponse<D>> {

}
