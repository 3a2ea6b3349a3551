/*
 * Empty marker interface with no methods; BaseActivity implements it.
 */
package com.evrodor.dingbox.processer.base;

public interface RxSubInterface {

}
