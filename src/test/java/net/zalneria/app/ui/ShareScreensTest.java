package net.zalneria.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.zalneria.app.R;
import net.zalneria.app.Screens;

/** Issue 6: messages and money. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreensTest extends ScreenTest {

	private static int rows(ListView lv) {
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	@Test
	public void readingAMessageShowsItAndMarksItRead() throws Exception {
		final JSONObject notice = server.share.post("10001", "Check-up due", "Please come for your 2-month sputum test");
		Main main = login();
		entry(main, R.string.main_messages);
		final MessageListView list = next(main);
		final ListView lv = (ListView) list.findViewById(R.id.massge_listview);
		Screens.waitFor(() -> rows(lv) == 1);
		View row = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
		assertEquals("Check-up due", ((TextView) row.findViewById(R.id.message_title_text)).getText().toString());
		lv.performItemClick(row, lv.getHeaderViewsCount(), 0);
		final MessageDetail detail = next(list);
		Screens.waitFor(() -> Screens.texts(detail).contains("Please come for your 2-month sputum test"));
		// the list shows the message read at once (Robolectric hands the detail screen the same
		// object, so the detail sees it read too; on a device it marks it read on the server)
		net.zalneria.app.bean.MessageEle shown = (net.zalneria.app.bean.MessageEle) detail.getIntent().getSerializableExtra("msgele");
		assertEquals(1, shown.getStatus());
	}

	@Test
	public void withdrawWithoutWechatIsRefusedOnTheScreen() throws Exception {
		Main main = login();
		entry(main, R.string.main_amount);
		AmountDetail amount = next(main);
		click(amount, R.id.amount_dtl_btn_withdraw_deposit);
		AmountWithdrawDepositActivity wd = next(amount);
		type(wd, R.id.edt_wd_name, "Wang Fang");
		click(wd, R.id.btn_sure_wd);
		assertToast("请先绑定微信");
		assertFalse(wd.isFinishing());
	}

	@Test
	public void publishedShareShowsInTheFeedAndCanBeLiked() throws Exception {
		Main main = login();
		entry(main, R.string.main_publish_share);
		final PublishShareActivity pub = next(main);
		type(pub, R.id.share_content_txt, "Day 60 of treatment, feeling stronger");
		click(pub, R.id.commit_txt);
		Screens.waitFor(() -> pub.isFinishing());
		assertEquals(1, server.share.shares.size());

		entry(main, R.string.main_shares);
		final UserDiscoveryListView feed = next(main);
		final ListView lv = (ListView) feed.findViewById(R.id.frame_listview_allshare);
		// the adapter's first row is the page header, then one row a share
		Screens.waitFor(() -> rows(lv) == 2);
		View row = lv.getAdapter().getView(lv.getHeaderViewsCount() + 1, null, lv);
		assertEquals("Day 60 of treatment, feeling stronger", ((TextView) row.findViewById(R.id.share_content)).getText().toString());

		row.findViewById(R.id.interact_button).performClick();
		android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(feed.getApplication()).getLatestPopupWindow();
		((android.view.ViewGroup) popup.getContentView()).getChildAt(0).performClick();
		final org.json.JSONArray likes = server.share.shares.get(0).getJSONArray("likeUsers");
		Screens.waitFor(() -> likes.length() == 1);
		assertEquals("10001", likes.getJSONObject(0).getString("userId"));
	}

	@Test
	public void emptyShareIsRefusedOnTheScreen() throws Exception {
		Main main = login();
		entry(main, R.string.main_publish_share);
		PublishShareActivity pub = next(main);
		click(pub, R.id.commit_txt);
		assertToast("请输入分享内容");
		assertEquals(0, server.share.shares.size());
	}

	private static void collectEdits(View v, java.util.List<android.widget.EditText> out) {
		if (v instanceof android.widget.EditText)
			out.add((android.widget.EditText) v);
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				collectEdits(((android.view.ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void withdrawToWechat() throws Exception {
		Main main = login();
		entry(main, R.string.main_amount);
		AmountDetail amount = next(main);
		click(amount, R.id.amount_dtl_btn_withdraw_deposit);
		final AmountWithdrawDepositActivity wd = next(amount);
		click(wd, R.id.bing_rl);
		// the WeChat sign-in (Umeng stand-in) asks for the WeChat account
		android.app.AlertDialog signIn = null;
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (d instanceof android.app.AlertDialog)
				signIn = (android.app.AlertDialog) d;
		java.util.List<android.widget.EditText> edits = new java.util.ArrayList<>();
		collectEdits(signIn.getWindow().getDecorView(), edits);
		edits.get(0).setText("wx-fang-1986");
		edits.get(1).setText("Fang");
		signIn.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

		type(wd, R.id.edt_wd_name, "Wang Fang");
		type(wd, R.id.edt_wd_idcard, "11010519491231002X");
		type(wd, R.id.edt_wd_money, "100");
		// the openid comes from the app server after the sign-in
		Screens.waitFor(() -> "已绑定".contentEquals(((TextView) wd.findViewById(R.id.tv_bing_state)).getText()));
		click(wd, R.id.btn_sure_wd);
		Screens.waitFor(() -> wd.isFinishing());
		assertEquals(400, server.users.get("13800000001").getInt("amount"));
	}
}
