/*
 * Container that shows the pairing animation matching a device's box type and tells an optional
 * callback when pairing begins and ends. initView builds all three box views once, and they are
 * reused. showPairing clears the children and adds the chosen view. canclePairing clears them
 * again, so at most one box view is attached at a time.
 */
package com.jalrafen.sdk.ui.widget.pairboxview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;

public class PairBoxView extends RelativeLayout {
    private MiniBoxView miniBoxView;
    private SevenBoxView sevenBoxView;
    private NormalBoxView normalBoxView;
    /**
     * Optional; both notifications are skipped while it is null.
     */
    private OnPairingStatusCallbak callback;

    public PairBoxView(Context context) {
        super(context);
        initView(context);
    }

    public PairBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PairBoxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        miniBoxView = new MiniBoxView(context);
        sevenBoxView = new SevenBoxView(context);
        normalBoxView = new NormalBoxView(context);
    }

    /**
     * deviceEntity must be non-null. Seven-day is tested before mini, so an entity reporting both
     * gets the seven-day view, and any other entity gets the normal view. Clearing children first
     * matters because re-adding a view that is still attached would throw IllegalStateException.
     */
    public void showPairing(MemoBoxDeviceEntity deviceEntity) {
        removeAllViews();
        if (deviceEntity.isSevenDayBox()) {
            addView(sevenBoxView);
            sevenBoxView.showPairAnimation();
        } else if (deviceEntity.isMiniBox()) {
            addView(miniBoxView);
            miniBoxView.showPairAnimation();
        } else {
            addView(normalBoxView);
            normalBoxView.showPairAnimation();
        }
        if (callback != null)
            callback.onPairingBegin();
    }

    /**
     * Detaches whichever box view is shown, then notifies onPairingFinish if a callback is set.
     */
    public void canclePairing() {
        removeAllViews();
        if (callback != null)
            callback.onPairingFinish();
    }

    public void setOnPairingStatusCallbak(OnPairingStatusCallbak callbak) {
        this.callback = callbak;
    }

    public interface OnPairingStatusCallbak {
        void onPairingBegin();
        void onPairingFinish();
    }
}
