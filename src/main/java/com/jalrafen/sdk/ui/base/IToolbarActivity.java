/*
 * Contract for an activity that offers the same toolbar operations BaseFragment has as public
 * methods, plus a way to register one listener for left, right and title clicks.
 * SimpleOnToolbarButtonClickListener supplies no-op answers for all three callbacks.
 */
package com.jalrafen.sdk.ui.base;

public interface IToolbarActivity {

    void setOnToolbarListener(IOnToolbarButtonClickListener listener);

    void setToolbarLeftButton(int text, int img);

    void setToolbarRightButton(int text, int img);

    void enableToolbarLeftButton(boolean enable);

    void enableToolbarRightButton(boolean enable);

    void setToolbarTitle(int text);

    void setToolbarLeftButtonVisibility(int visible);

    void setToolbarRightButtonVisibility(int visible);

    void playToolbarRightTorus();

    void stopToolbarRightTorus();

    /**
     * Each callback returns a boolean. Nothing shown here reads that value.
     */
    public static interface IOnToolbarButtonClickListener {
        boolean onToolbarLeftButtonClicked();

        boolean onToolbarRightButtonClicked();

        boolean onToolbarTitleClicked();
    }

    /**
     * this class will do nothing, used by derived class
     */
    public static class SimpleOnToolbarButtonClickListener implements IOnToolbarButtonClickListener {
        /**
         * All three return false, so a subclass overrides only the callbacks it needs.
         */
        @Override
        public boolean onToolbarLeftButtonClicked() {
            return false;
        }

        @Override
        public boolean onToolbarRightButtonClicked() {
            return false;
        }

        @Override
        public boolean onToolbarTitleClicked() {
            return false;
        }
    }
}
