/*
 * Scans a device barcode with a ZXing camera view and returns it to the caller. BaseActivity's
 * setup calls initView, which adds the scanner with a square viewfinder that also draws a title
 * and a tip beneath the frame; the camera runs between onResume and onPause. Each decoded result
 * goes to handleResult: text starting with MAC: and containing ;SN: is returned with RESULT_OK
 * under the key barcodeDate. Anything else opens a dialog whose dismissal resumes scanning and
 * whose cancel button closes the screen.
 */
package com.evrodor.dingbox.ui.barcode;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.StatusBarUtil;
import com.evrodor.dingbox.ui.base.BaseActivity;
import com.google.zxing.Result;

/**
 * 扫描设备条码（MAC与SN），识别成功后返回结果
 */
public class DeviceCaptureActivity extends BaseActivity
        implements ZXingScannerView.ResultHandler {

    private static final String TAG = DeviceCaptureActivity.class.getSimpleName();

    private ZXingScannerView scannerView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_activity_capture;
    }

    @Override
    public void initView() {
        // FLAG_TRANSLUCENT_STATUS exists from API 19 and lets the layout draw under the status
        // bar.
        if(Build.VERSION.SDK_INT >= 19 ){
            WindowManager.LayoutParams winParams = getWindow().getAttributes();

            int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            winParams.flags |= bits;
        }

        initToolbar();

        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content);

        // The anonymous subclass swaps the library's default viewfinder for CustomViewFinderView,
        // so the overlay texts are drawn.
        scannerView = new ZXingScannerView(this) {
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                CustomViewFinderView customViewFinderView = new CustomViewFinderView(context);
                customViewFinderView.setSquareViewFinder(true);
                return customViewFinderView;
            }
        };

        contentFrame.addView(scannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Register ourselves as a handler for scan results.
        scannerView.setResultHandler(this);
        // Start camera on resume
        scannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop camera on pause
        scannerView.stopCamera();
    }

    /**
     * Click target for leaving without a result, so the caller gets the default RESULT_CANCELED.
     */
    public void onBack(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the status bar to ding_grey after the translucent flag set in initView.
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.ding_grey));
    }

    @Override
    public void initData() {

    }

    public void initToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar supportActionBar = getSupportActionBar();

        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(false);
            supportActionBar.setTitle("");
        }
    }

    @Override
    public void handleResult(Result rawResult) {

        if (isValidBarcode(rawResult.getText())) {
            // A valid code finishes the activity through returnResult, yet execution continues to
            // the delayed resume below, the only path that reaches it.
            returnResult(rawResult.getText());
        } else {
            // show invalid barcode dialog
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.show();
            View view = LayoutInflater.from(this).inflate(R.layout.ding_device_barcode_dialog, null);
            dialog.setContentView(view);

            TextView tvDesc = (TextView) view.findViewById(R.id.ding_dialog_barcode_desc);
            TextView tvOk = (TextView) view.findViewById(R.id.ding_dialog_barcode_btn_ok);
            TextView tvCancel = (TextView) view.findViewById(R.id.ding_dialog_barcode_btn_cancel);

            /*
             如无法识别该条形码，关闭弹框，稍后可以重新开始扫码
             */
            tvOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            /*
            无法识别该条形码，关闭弹框并退出扫码界面
             */
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    finish();
                }
            });

            // 弹框关闭后再恢复预览，继续扫码
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if(scannerView != null) {
                        scannerView.resumeCameraPreview(DeviceCaptureActivity.this);
                    }
                }
            });
            // Returning here keeps the invalid path from also queuing the delayed resume; the
            // dismiss listener resumes the preview instead.
            return;
        }
        // 2秒后恢复预览，继续扫码
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(DeviceCaptureActivity.this == null) return;
                if(scannerView != null) {
                    scannerView.resumeCameraPreview(DeviceCaptureActivity.this);
                }
            }
        }, 2000);
    }

    private void returnResult(String result) {
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        // Callers read the scanned text from the extra key barcodeDate.
        bundle.putString("barcodeDate",result);
        data.putExtras(bundle);
        setResult(RESULT_OK,data);
        finish();
    }

    private boolean isValidBarcode(String result) {
        // Requires a MAC: prefix and ;SN: somewhere in the text; for example MAC:1;SN:2 passes,
        // while SN:2;MAC:1 and null or empty text fail.
        return !TextUtils.isEmpty(result) && result.startsWith("MAC:") && result.contains(";SN:");
    }

    /**
     * Viewfinder that draws the library's frame, then a white title and a half-transparent tip
     * centred under the framing rectangle; text and paints are measured once in the constructor.
     */
    private static class CustomViewFinderView extends ViewFinderView {

        private String titleText;
        private int titleWidth;
        private Paint titlePaint;

        private String tipText;
        private int tipWidth;
        private Paint tipPaint;

        public CustomViewFinderView(Context context) {
            this(context, null);
        }

        public CustomViewFinderView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initPaints();
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawTexts(canvas);
        }

        /**
         * Text sizes are in sp so they follow the user's font scale; widths are measured once here
         * and reused for centring on every draw.
         */
        private void initPaints() {
            titleText = getResources().getString(R.string.ding_scanner_add_box);
            tipText = getResources().getString(R.string.ding_scanner_barcode_tip);

            titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            titlePaint.setColor(Color.WHITE);
            int titleTextSize = 18;
            titlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    titleTextSize, getResources().getDisplayMetrics()));
            titleWidth = (int) titlePaint.measureText(titleText);

            tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            tipPaint.setColor(Color.WHITE);
            // An alpha of 0x7F is 127 of 255, about half opacity.
            tipPaint.setAlpha(0x7F);
            int tipTextSize = 14;
            tipPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    tipTextSize, getResources().getDisplayMetrics()));
            tipWidth = (int) tipPaint.measureText(tipText);

            setSquareViewFinder(true);
        }

        private void drawTexts(Canvas canvas) {
            Rect framingRect = getFramingRect();
            // The title baseline sits 1.8 title sizes below the frame: at 18sp with a scaled
            // density of 2 the text is 36 px, so the baseline is 64.8 px under the frame bottom.
            float offsetY = framingRect.bottom + titlePaint.getTextSize() * 1.8f;
            canvas.drawText(titleText,
                    this.getWidth() / 2 - titleWidth / 2,
                    offsetY,
                    titlePaint);
            // The tip baseline goes a further 1.8 tip sizes down, 14sp at scale 2 giving 50.4 px;
            // x uses integer halves, so centring can be off by a pixel.
            offsetY += tipPaint.getTextSize() * (1.8f);
            canvas.drawText(tipText,
                    this.getWidth() / 2 - tipWidth / 2,
                    offsetY,
                    tipPaint);
        }
    }
}
