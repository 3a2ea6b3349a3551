/*
 * Callback that receives an integer position for the implementer to scroll to.
 */
package com.jalrafen.sdk.ui.widget.interfaces;

public interface ScrollToPositionListener {
    void scrollToPosition(int postion);
}
