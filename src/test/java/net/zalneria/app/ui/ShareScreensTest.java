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
}
