package com.jalrafen.sdk.ui.widget.upload;

/**
 * Message payload whose fixed type becomes Message.what in CProcessor.onBack.
 */
public abstract  class BaseTransData {
    private int mType = 0;
    public BaseTransData(int type) {
        mType = type;
    }
    public int getType(){
        return mType;
    }
}
