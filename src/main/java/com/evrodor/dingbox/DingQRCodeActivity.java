/*
 * Hosts the barcode flow in a single fragment container. It starts with DingQRFragment, and once a
 * barcode passes that fragment's check, it swaps in DingCheckBoxStatusFragment for that barcode.
 */
package com.evrodor.dingbox;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.WindowManager;

import com.evrodor.dingbox.ui.base.BaseActivity;

public class DingQRCodeActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_activity_qrcode;
    }

    @Override
    public void initView() {
        // The translucent status flag is set on the window attributes object only from KitKat on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams winParams = getWindow().getAttributes();
            winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }
    }

    @Override
    public void initData() {
        replaceFragment(R.id.fragment_container,new DingQRFragment());
    }

    /**
     * Called by DingQRFragment with the raw barcode text, which the new fragment parses itself.
     */
    public void showCheckStatus(String barcodeData) {
        replaceFragment(R.id.fragment_container, DingCheckBoxStatusFragment.newInstance(barcodeData));
    }
}
