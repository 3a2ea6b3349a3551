package com.jalrafen.sdk.ui.widget.upload;

/**
 * Concrete CProcessor taking its path through the superclass; run does nothing.
 */
public class UploadPicProcessor extends CProcessor {

    public UploadPicProcessor(String path) {
        super(path);
    }

    @Override
    public void run() {
    }
}
