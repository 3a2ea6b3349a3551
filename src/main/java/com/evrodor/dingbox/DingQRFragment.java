/*
 * Shows a camera barcode scanner and hands a valid box barcode to the host DingQRCodeActivity.
 * initViews builds the ZXing scanner view with a custom viewfinder that draws a title and a hint
 * below the square frame. The camera starts in onResume and stops in onPause. handleResult accepts
 * only text starting with "MAC:" and containing ";SN:". Any other text opens a dialog whose
 * dismissal restarts the preview, while a valid result re-arms the preview after two seconds.
 */
package com.evrodor.dingbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.google.zxing.Result;

public class DingQRFragment extends BaseFragment implements ZXingScannerView.ResultHandler {
    private static final String TAG = DingQRFragment.class.getSimpleName();
    private ZXingScannerView scannerView;
    private ImageView backButton;

    @Override
    public int getLayoutId() {
        return R.layout.ding_fragment_qrcode;
    }

    @Override
    public void initViews(View view) {
        backButton = (ImageView) view.findViewById(R.id.back);
        ViewGroup mCameraView = (ViewGroup) view.findViewById(R.id.content);
        // The anonymous subclass only swaps in CustomViewFinderView, so the labels are drawn under
        // the framing square.
        scannerView = new ZXingScannerView(getContext()) {
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                ViewFinderView viewFinderView = new CustomViewFinderView(context);
                viewFinderView.setSquareViewFinder(true);
                return viewFinderView;
            }
        };
        mCameraView.addView(scannerView);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void initData() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The result handler is set again before each camera start, so results reach this fragment
        // after every resume.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        // Example: "MAC:AA;SN:12" is accepted, while "SN:12;MAC:AA" fails because it does not
        // start with "MAC:". Null or empty text is rejected before the string checks.
        if (isValidBarcode(result.getText())){
            jumpToCheckStatus(result.getText());
        }else{
            final Dialog dialog = new AlertDialog.Builder(getContext()).create();
            dialog.show();
            final View view = LayoutInflater.from(getContext()).inflate(R.layout.ding_device_barcode_dialog, null);
            dialog.setContentView(view);
            TextView mText = (TextView) view.findViewById(R.id.ding_dialog_barcode_desc);
            TextView mBtnSure = (TextView) view.findViewById(R.id.ding_dialog_barcode_btn_ok);
            TextView mBtnCancel = (TextView) view.findViewById(R.id.ding_dialog_barcode_btn_cancel);
            mBtnSure.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only dismisses; scanning resumes through the dismiss listener below.
                    dialog.dismiss();
                }
            });
            // Cancel dismisses first, and the dismiss listener resumes the preview before the
            // activity navigates back.
            mBtnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    getActivity().onBackPressed();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    scannerView.resumeCameraPreview(DingQRFragment.this);
                }
            });
            return;
        }
        // Wait 2 seconds to resume the preview.
        Handler handler = new Handler();
        // Reached only for a valid result; an invalid one re-arms when its dialog is dismissed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scannerView != null){
                    scannerView.resumeCameraPreview(DingQRFragment.this);
                }
            }
        }, 2000);
    }

    private void jumpToCheckStatus(String barcodeData) {
        ((DingQRCodeActivity) getActivity()).showCheckStatus(barcodeData);

    }

    /**
     * A valid barcode starts with "MAC:" and contains ";SN:".
     */
    private boolean isValidBarcode(String barcodeData) {
        return !TextUtils.isEmpty(barcodeData) && barcodeData.startsWith("MAC:")
            && barcodeData.contains(";SN:");
    }

    /**
     * Viewfinder that draws a white title and a half-transparent hint, each centred horizontally
     * under the framing rectangle.
     */
    private static class CustomViewFinderView extends ViewFinderView {
        private Paint titlePaint;
        private Paint tipPaint;
        private String titleText;
        private String tipText;
        private int titleWidth;
        private int tipWidth;

        public CustomViewFinderView(Context context) {
            this(context, (AttributeSet) null);
        }

        public CustomViewFinderView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initPaints();
        }

        private void initPaints() {
            titleText = getResources().getString(R.string.ding_scanner_add_box);
            tipText = getResources().getString(R.string.ding_scanner_barcode_tip);

            titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            titlePaint.setColor(Color.WHITE);
            // Sizes are given in sp and converted to pixels with the display metrics, so the
            // labels follow the user's font scale.
            float titleTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
            titlePaint.setTextSize(titleTextSize);
            // Text widths are measured once here and reused for centring on every draw.
            titleWidth = (int) titlePaint.measureText(titleText);

            tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            tipPaint.setColor(Color.WHITE);
            // An alpha of 0x7F is 127 of 255, which makes the hint about half as opaque as the
            // title.
            tipPaint.setAlpha(0x7F);
            float tipTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
            tipPaint.setTextSize(tipTextSize);
            tipWidth = (int) tipPaint.measureText(tipText);

            this.setSquareViewFinder(true);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            drawLabels(canvas);
        }

        private void drawLabels(Canvas canvas) {
            Rect framingRect = getFramingRect();
            // Baselines sit 1.8 text sizes apart. With a 36px title under a frame whose bottom is
            // at 800, the title baseline lands at 864.8.
            float titleHeightOffset = titlePaint.getTextSize() * 1.8f;
            float titleHeight = framingRect.bottom + titleHeightOffset;
            // Centring uses integer division: a 1080px view with a 300px title starts drawing at x
            // 390.
            canvas.drawText(titleText, getWidth() / 2 - titleWidth / 2, titleHeight, titlePaint);
            float tipHeight = titleHeight + tipPaint.getTextSize() * 1.8f;
            canvas.drawText(tipText, getWidth() / 2 - tipWidth / 2, tipHeight, tipPaint);
        }
    }
}
