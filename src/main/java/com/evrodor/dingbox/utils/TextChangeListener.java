/*
 * Gives empty bodies to beforeTextChanged and onTextChanged and leaves afterTextChanged abstract,
 * so a subclass must implement exactly that one callback.
 */
package com.evrodor.dingbox.utils;

import android.text.TextWatcher;

/**
 * TextWatcher whose users only override afterTextChanged.
 */
public abstract class TextChangeListener implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
