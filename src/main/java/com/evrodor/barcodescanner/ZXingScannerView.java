package com.evrodor.barcodescanner;

import android.content.Context;

/**
 * Camera barcode scanner, handed on to me.dm7.barcodescanner's ZXing scanner.
 */
public class ZXingScannerView extends me.dm7.barcodescanner.zxing.ZXingScannerView {

    public interface ResultHandler extends me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler {
    }

    public ZXingScannerView(Context context) {
        super(context);
    }
}
