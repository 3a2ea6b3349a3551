/*
 * Lists the user's coupon codes. Each row shows the code, its redeem date, the discount pieces
 * that make it up and their summed total. initView creates the adapter, and initData points
 * historyList at the market manager's coupon-code list before attaching the adapter, so the rows
 * read that list. The title bar's right button opens a help-center FAQ page through the setting
 * proxy when one is available.
 */
package com.jalrafen.sdk.ui.feature.coupon;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrafen.protocol.memobox.Marketing;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.FAQUtil;
import com.jalrafen.sdk.core.sdk.inner.InnerProxy;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.utils.tools.StringUtils;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CouponsHistoryActivity extends BaseActivity {


    /**
     * Starts as an empty list so the field is never null before initData replaces it with the
     * manager's list.
     */
    private CopyOnWriteArrayList<Marketing.CouponCodeInfo> historyList = new CopyOnWriteArrayList<>();
    private RedeemHistoryAdapter mHistoryAdapter;
    private ListView mHistoryListView;



    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_coupons_history);
    }


    @Override
    protected void setToolbarView() {
        mtitleCenter.setText(getString(R.string.coupon_history));
        setLeftTitle(getString(R.string.redeem));
        setTitleText(RIGHT,getString(R.string.help_info),R.drawable.info);

    }


    @Override
    protected void initView() {
        mHistoryListView = (ListView)findViewById(R.id.history_list);
        mHistoryAdapter = new RedeemHistoryAdapter();
    }

    @Override
    protected void initData() {
        // The adapter is attached only after this assignment, so its first getCount reads the
        // manager's list.
        historyList = BaseApplication.mQQCore.mMarketManager.getmCouponCodeInfoList();
        mHistoryListView.setAdapter(mHistoryAdapter);

    }

    @Override
    protected void onRightBtnClicked() {
        InnerProxy.ISettingProxy settingProxy = BaseApplication.app.getInnerProxy().getSettingProxy();
        // When no setting proxy is available, the tap does nothing.
        if (settingProxy != null) {
            settingProxy.startHelpCenterDetail(this, FAQUtil.getHistroyCouponListFAQ(), "");
        }
    }


    @Override
    public void onDebounceClick(View v) {
        int id = v.getId();
        if (id == R.id.redeem_btn) {
        } else if (id == R.id.coupon_history) {

        } else if (id == R.id.add) {

        }
    }


    /**
     * Reads historyList on every call, so it reflects whichever list the field holds at that
     * moment. Item ids are simply row positions.
     */
    public class RedeemHistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return historyList.size();
        }

        @Override
        public Object getItem(int position) {
            return historyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            // Rows are recycled through a ViewHolder stored as the view's tag, so the child views
            // are looked up only once per inflated row.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(CouponsHistoryActivity.this).inflate(R.layout.adapter_coupons_history, null);
                vh.mHistoryPieceLayout = (LinearLayout) convertView.findViewById(R.id.history_piece);
                vh.mDiscountOff = (TextView) convertView.findViewById(R.id.discount_off);
                vh.mCouponCode = (TextView) convertView.findViewById(R.id.coupon_code);
                vh.mRedeemAt = (TextView) convertView.findViewById(R.id.redeem_at);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            Marketing.CouponCodeInfo itemData = (Marketing.CouponCodeInfo) getItem(position);
            List<Marketing.RedeemDiscountInfo> discountDetails = itemData.getRedeemListList();

            // A recycled row still holds the pieces of the row it last showed, so they are cleared
            // before this row's pieces are added.
            vh.mHistoryPieceLayout.removeAllViews();
            int itemSize = discountDetails.size();
            float discountValue = 0.0f;
            for (int i = 0; i < itemSize; i++) {
                View pieceItem = LayoutInflater.from(CouponsHistoryActivity.this).inflate(R.layout.adapter_coupon_history_piece, null);
                TextView dicountValue = (TextView) pieceItem.findViewById(R.id.discount_off);
                TextView dicountFrom = (TextView) pieceItem.findViewById(R.id.discount_from);
                View dashBottom = pieceItem.findViewById(R.id.dash_bottom);
                // The dashed separator appears below every piece except the last; a single piece
                // shows none.
                if (i != itemSize - 1) {
                    dashBottom.setVisibility(View.VISIBLE);
                } else {
                    dashBottom.setVisibility(View.GONE);
                }

                Marketing.RedeemDiscountInfo discountInfo = discountDetails.get(i);
                // Keeps a running total for the row header. Example: pieces with discounts 10 and
                // 5 leave 15, which is passed to getPercentValue for the header text.
                discountValue = discountValue + discountInfo.getDiscount();
                dicountValue.setText(getString(R.string.discount_off,StringUtils.getPercentValue( discountInfo.getDiscount())));
                // Each piece shows the date of its own ctime and the nickname of the user it came
                // from.
                dicountFrom.setText(getString(R.string.discount_desc, TimeUtils.getDate(discountInfo.getCtime()), discountInfo.getFromNickname()));
                vh.mHistoryPieceLayout.addView(pieceItem);
            }
            vh.mDiscountOff.setText(getString(R.string.discount_off,StringUtils.getPercentValue(discountValue)));
            vh.mCouponCode.setText(itemData.getCode());
            // The row's redeem date comes from the coupon's own ctime, not from its pieces.
            vh.mRedeemAt.setText(getString(R.string.redeem_at,TimeUtils.getDate(itemData.getCtime())));

            return convertView;
        }


        /**
         * Caches the four child views of one row layout.
         */
        class ViewHolder {
            LinearLayout mHistoryPieceLayout;
            TextView mDiscountOff;
            TextView mCouponCode;
            TextView mRedeemAt;
        }
    }
}
