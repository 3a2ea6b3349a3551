/*
 * Empty generic interface; UpdatePresenter implements it without a type argument.
 */
package com.evrodor.dingbox.update;

public interface UpdatePresenterImp<T> {

}
