/*
 * UI tests for the share feed, follows, pushes, messages, news, withdrawals and the feed
 * background, run under Robolectric against the AppServer that the base class starts for each
 * test. Each test seeds server state through server.share, server.users or server.addUser, logs
 * in, opens a main-screen entry and walks the following screens with next(). It waits through
 * Screens.waitFor for replies that arrive later, then asserts both on the views and on the
 * server's JSON objects that the screens changed. The rows, row and text helpers read ListView
 * contents without counting the list's header and footer views.
 */
package net.zalneria.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.zalneria.app.R;
import net.zalneria.app.Screens;

/** Messages and money. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreensTest extends ScreenTest {

	/**
	 * Adapter counts include the ListView's header and footer views, so both are subtracted. Rows
	 * the adapter itself puts first, such as the feed's page header, still count: one page header
	 * plus one share gives 2.
	 */
	private static int rows(ListView lv) {
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private static View row(ListView lv, int i) {
		// Builds a fresh, unattached view through getView with no recycled view, shifted past the
		// header views. Clicking inside it runs that view's own listeners, but not the list's item
		// listener, which is why tests call performItemClick separately.
		return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	private static String text(View v, int id) {
		// If the id is not in the view, this throws a NullPointerException rather than failing
		// with an assertion message.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void followAFanBackThenFindThemAmongTheFollowed() throws Exception {
		// The second account has one share and follows user 10001, which is the logged-in account
		// (see the likes check), so the logged-in user starts with one fan it does not follow
		// back.
		JSONObject li = server.addUser("13800000002", "health456", new JSONObject().put("nickName", "Li Lei"));
		server.share.publish(li, new JSONObject().put("content", "Finished month two"));
		server.share.follow(li, "10001", true);
		Main main = login();
		entry(main, R.string.main_shares);
		final UserDiscoveryListView mine = next(main);
		final TextView fans = (TextView) mine.findViewById(R.id.fans);
		Screens.waitFor(() -> "粉丝 1".contentEquals(fans.getText()));
		fans.performClick();
		FriendListView friends = next(mine);
		final ListView lv = (ListView) friends.findViewById(R.id.fans_listview);
		Screens.waitFor(() -> rows(lv) == 1);
		// The fan's row offers to follow, because the follow is still one-way.
		assertEquals("+ 关注", text(row(lv, 0), R.id.fellow_opt));
		// performItemClick takes a ListView position, which counts header views, unlike the index
		// passed to row().
		lv.performItemClick(row(lv, 0), lv.getHeaderViewsCount(), 0);

		// Tapping the fan opens a user page built from the same screen class as the logged-in
		// user's own page.
		UserDiscoveryListView page = next(friends);
		final TextView follow = (TextView) page.findViewById(R.id.interest_opt);
		Screens.waitFor(() -> "+ 关注".contentEquals(follow.getText()));
		follow.performClick();
		Screens.waitFor(() -> "已关注".contentEquals(follow.getText()));
		// The fan label is looked up across the whole window once the follow has finished, to
		// check that it still reads one.
		assertEquals("粉丝 1", text(page.getWindow().getDecorView(), R.id.fans));

		// The followed tab lives on the same friends screen, with its own ListView.
		click(friends, R.id.fellow_txt);
		final ListView following = (ListView) friends.findViewById(R.id.fellows_listview);
		Screens.waitFor(() -> rows(following) == 1);
		assertEquals("Li Lei", text(row(following, 0), R.id.user_name));
		// The followed user's row now shows the followed label instead of the follow offer.
		assertEquals("已关注", text(row(following, 0), R.id.fellow_opt));
	}

	@Test
	public void feedPushIsKeptShownAndOpensTheFeedMessages() throws Exception {
		Main main = login();
		// setPackage limits delivery to this app's receivers, and the objectName extra marks the
		// push as a feed notice.
		main.sendBroadcast(new android.content.Intent("io.rong.push.intent.MESSAGE_ARRIVED").setPackage(main.getPackageName())
				.putExtra("objectName", "TB:FeedNtf").putExtra("pushContent", "Li Lei liked your share"));
		// The condition is true at once, so waitFor makes one pass, letting whatever it does
		// before checking happen once before the stored pushes are read.
		Screens.waitFor(() -> true);
		// The received push is stored in the app database; the cursor is closed once it has been
		// counted.
		android.database.Cursor kept = net.zalneria.app.common.DbHelper.getInstance(main).getFeedNtfListCur();
		assertEquals(1, kept.getCount());
		kept.close();
		android.app.Notification n = org.robolectric.Shadows.shadowOf(
				main.getSystemService(android.app.NotificationManager.class)).getNotification(0);
		assertEquals("Li Lei liked your share", org.robolectric.Shadows.shadowOf(n).getContentText());

		// tapping it opens the main screen, which goes on to the feed messages; they clear the kept pushes
		android.content.Intent tap = org.robolectric.Shadows.shadowOf(n.contentIntent).getSavedIntent();
		// Building Main from the notification's saved intent replays the user's tap on it.
		Main opened = org.robolectric.Robolectric.buildActivity(Main.class, tap).setup().get();
		// Main goes on to the feed messages, and opening that screen empties the stored pushes.
		ShareMessageListView messages = next(opened);
		android.database.Cursor left = net.zalneria.app.common.DbHelper.getInstance(messages).getFeedNtfListCur();
		assertEquals(0, left.getCount());
		left.close();
	}

	@Test
	public void commentOnAShareThenReadTheFeedMessageAndTheShare() throws Exception {
		// publish returns the share JSON that the server keeps changing, so the test holds it to
		// watch the comments array grow.
		JSONObject sh = server.share.publish(server.users.get("13800000001"),
				new JSONObject().put("content", "Two months without missing a dose"));
		JSONObject li = server.addUser("13800000002", "health456", new JSONObject().put("nickName", "Li Lei"));
		server.share.comment(li, sh.getLong("shareId"), "", "Well done, keep going!");
		Main main = login();
		entry(main, R.string.main_shares);
		final UserDiscoveryListView feed = next(main);
		final ListView lv = (ListView) feed.findViewById(R.id.frame_listview_allshare);
		// Two rows are the page header plus the single share.
		Screens.waitFor(() -> rows(lv) == 2);
		// row 1 is the share. Its interaction popup has like as child 0 (see the publish test), so
		// child 1 opens the comment input.
		row(lv, 1).findViewById(R.id.interact_button).performClick();
		android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(feed.getApplication()).getLatestPopupWindow();
		((android.view.ViewGroup) popup.getContentView()).getChildAt(1).performClick();
		// Runs the work the popup click posted before the test types into the input.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		type(feed, R.id.edit_txt, "Thank you!");
		click(feed, R.id.send_btn);
		final org.json.JSONArray comments = sh.getJSONArray("comments");
		// Two comments are the seeded one plus the reply just sent.
		Screens.waitFor(() -> comments.length() == 2);

		click(feed, R.id.msg_txt);
		final ShareMessageListView messages = next(feed);
		final ListView ml = (ListView) messages.findViewById(R.id.frame_listview_sharemsg);
		Screens.waitFor(() -> rows(ml) == 1);
		View m = row(ml, 0);
		assertEquals("Li Lei", text(m, R.id.nickname_txt));
		assertEquals("Well done, keep going!", text(m, R.id.msg_txt));
		// The position is shifted past header views, as in the follow test.
		ml.performItemClick(m, ml.getHeaderViewsCount(), 0);
		final ShareDetail detail = next(messages);
		final TextView interact = (TextView) detail.findViewById(R.id.share_detail_interact);
		// Names and texts are joined by a full-width colon, and the logged-in user's reply comes
		// last.
		Screens.waitFor(() -> interact.getText().toString().endsWith("Wang Fang：Thank you!"));
		assertTrue(interact.getText().toString().contains("Li Lei：Well done, keep going!"));
	}

	@Test
	public void readingAMessageShowsItAndMarksItRead() throws Exception {
		// Posts a message with a title and body to user 10001, the account that logs in.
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
	public void scrollingToTheEndOfTheMessagesLoadsTheNextPage() throws Exception {
		// 25 messages are more than one page: the first load shows 20.
		for (int i = 1; i <= 25; i++)
			server.share.post("10001", "Notice " + i, "Notice number " + i);
		Main main = login();
		entry(main, R.string.main_messages);
		final MessageListView list = next(main);
		final ListView lv = (ListView) list.findViewById(R.id.massge_listview);
		Screens.waitFor(() -> rows(lv) == 20);
		// Robolectric does not scroll on its own, so the list is moved to its last position and
		// the scroll-idle callback is fired by hand.
		lv.setSelection(lv.getAdapter().getCount() - 1);
		// Waits for layout to make the last item visible, which the scroll listener checks before
		// loading more.
		Screens.waitFor(() -> lv.getLastVisiblePosition() == lv.getAdapter().getCount() - 1);
		org.robolectric.Shadows.shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// 20 + 5 = 25 once the second page is appended.
		Screens.waitFor(() -> rows(lv) == 25);
		// Notice 1 was posted first and ends up at index 24, so the list runs newest first.
		assertEquals("Notice 1", text(row(lv, 24), R.id.message_title_text));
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
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void publishedShareShowsInTheFeedAndCanBeLiked() throws Exception {
		Main main = login();
		entry(main, R.string.main_publish_share);
		// started() keeps the controller, so takePhoto can pause, stop and restart the screen
		// around the camera.
		org.robolectric.android.controller.ActivityController<PublishShareActivity> ctl = started(main);
		final PublishShareActivity pub = ctl.get();
		type(pub, R.id.share_content_txt, "Day 60 of treatment, feeling stronger");
		final android.widget.GridView grid = (android.widget.GridView) pub.findViewById(R.id.selected_pic_gridview);
		tapAddCell(grid);
		takePhoto(ctl);
		// Two grid cells are the taken photo plus the add cell.
		Screens.waitFor(() -> grid.getAdapter().getCount() == 2);
		Screens.savePng(pub, "publish-share");
		click(pub, R.id.commit_txt);
		Screens.waitFor(() -> pub.isFinishing());
		assertEquals(1, server.share.shares.size());
		// The share's first image must point at a file the server received as an upload.
		String url = server.share.shares.get(0).getJSONArray("images").getJSONObject(0).getString("thumbUrl");
		assertTrue(server.account.files.containsKey(url));

		entry(main, R.string.main_shares);
		final UserDiscoveryListView feed = next(main);
		final ListView lv = (ListView) feed.findViewById(R.id.frame_listview_allshare);
		// the adapter's first row is the page header, then one row a share
		Screens.waitFor(() -> rows(lv) == 2);
		// The + 1 skips the adapter's page-header row to reach the share.
		final View row = lv.getAdapter().getView(lv.getHeaderViewsCount() + 1, null, lv);
		assertEquals("Day 60 of treatment, feeling stronger", ((TextView) row.findViewById(R.id.share_content)).getText().toString());
		// Images load later; showsPhoto recognises writeJpeg's 64 by 48 bitmap.
		Screens.waitFor(() -> showsPhoto(row));
		Screens.savePng(feed, "share-feed");

		row.findViewById(R.id.interact_button).performClick();
		android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(feed.getApplication()).getLatestPopupWindow();
		((android.view.ViewGroup) popup.getContentView()).getChildAt(0).performClick();
		// likeUsers belongs to the server's own share object, so its length shows the like
		// arriving.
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

	/**
	 * Walks depth first in child order, so the list holds the edit fields in layout order; the
	 * withdraw test fills the sign-in fields by that order.
	 */
	private static void collectEdits(View v, java.util.List<android.widget.EditText> out) {
		if (v instanceof android.widget.EditText)
			out.add((android.widget.EditText) v);
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				collectEdits(((android.view.ViewGroup) v).getChildAt(i), out);
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void withdrawToWechat() throws Exception {
		Main main = login();
		entry(main, R.string.main_amount);
		final AmountDetail amount = next(main);
		final TextView balance = (TextView) amount.findViewById(R.id.amount_content);
		// The seeded balance for this account is 500.
		assertEquals("500.00", balance.getText().toString());
		click(amount, R.id.amount_dtl_btn_withdraw_deposit);
		final AmountWithdrawDepositActivity wd = next(amount);
		click(wd, R.id.bing_rl);
		// the WeChat sign-in (Umeng stand-in) asks for the WeChat account
		android.app.AlertDialog signIn = null;
		// The loop overwrites signIn on each match, so the last AlertDialog shown is used.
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
		Screens.savePng(wd, "withdraw");
		// the openid comes from the app server after the sign-in
		Screens.waitFor(() -> "已绑定".contentEquals(((TextView) wd.findViewById(R.id.tv_bing_state)).getText()));
		click(wd, R.id.btn_sure_wd);
		Screens.waitFor(() -> wd.isFinishing());
		// 500 − 100 = 400 on the server's record for the account.
		assertEquals(400, server.users.get("13800000001").getInt("amount"));
		// Activities built separately are not linked, so the withdraw screen's result code is
		// handed to the amount screen by hand to trigger its refresh.
		org.robolectric.Shadows.shadowOf(amount).receiveResult(new android.content.Intent(amount, AmountWithdrawDepositActivity.class),
				org.robolectric.Shadows.shadowOf(wd).getResultCode(), null);
		// The refreshed balance is shown with two decimals, 400 as "400.00".
		Screens.waitFor(() -> "400.00".contentEquals(balance.getText()));
	}

	@Test
	public void shareTheAppHandsItsLinkToTheShareChooser() throws Exception {
		Main main = login();
		entry(main, R.string.main_share_app);
		ShareApp share = next(main);
		click(share, R.id.share_to_lay);
		// The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
		android.content.Intent chooser = org.robolectric.Shadows.shadowOf(share).getNextStartedActivity();
		android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		assertEquals(android.content.Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(android.content.Intent.EXTRA_TEXT).endsWith("http://a.app.qq.com/o/simple.jsp?pkgname=net.zalneria.app"));
	}

	@Test
	public void readANewsItemLikeKeepAndShareItThenSeeItsComments() throws Exception {
		Main main = login();
		entry(main, R.string.main_news);
		NewsListView list = next(main);
		final ListView lv = (ListView) list.findViewById(R.id.news_listview);
		// the first row is the recommended news' slides
		Screens.waitFor(() -> lv.getAdapter().getCount() == 3);
		View row = lv.getAdapter().getView(2, null, lv);
		assertEquals("为什么要服满六个月", text(row, R.id.news_title));
		lv.performItemClick(row, 2, 0);
		NewsDetail detail = next(list);
		android.webkit.WebView web = (android.webkit.WebView) detail.findViewById(R.id.news_detail_webview);
		String url = org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl();
		assertEquals("https://ws.health-app.example/pub/news/7001.html?from=app", url);
		// the page has loaded: the read is counted
		org.robolectric.Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, url);
		final JSONObject item = server.share.news.news.get(1);
		Screens.waitFor(() -> item.getInt("readCount") == 1);

		final TextView favor = (TextView) detail.findViewById(R.id.favor_count);
		// The like count starts at zero, and the reply count of one is the comment seeded on the
		// server.
		Screens.waitFor(() -> "0".contentEquals(favor.getText()));
		assertEquals("1", text(detail.getWindow().getDecorView(), R.id.reply_count));
		favor.performClick();
		Screens.waitFor(() -> "1".contentEquals(favor.getText()));
		// userActions is keyed by user id, and "1" records the like.
		assertEquals("1", item.getJSONObject("userActions").getString("10001"));

		click(detail, R.id.export_btn);
		android.widget.PopupWindow menu = org.robolectric.Shadows.shadowOf(detail.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.item_popupwindows_collect).performClick();
		waitToast("收藏成功");
		// The favourite is stored on the server under the logged-in user's id.
		assertEquals("10001", item.getJSONArray("favorites").getString(0));
		click(detail, R.id.export_btn);
		menu = org.robolectric.Shadows.shadowOf(detail.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.item_popupwindows_share).performClick();
		android.content.Intent chooser = org.robolectric.Shadows.shadowOf(detail).getNextStartedActivity();
		android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		// The shared text ends with the loaded page address plus an added query parameter.
		assertTrue(send.getStringExtra(android.content.Intent.EXTRA_TEXT).endsWith(url + "&isApp=12"));

		click(detail, R.id.reply_count);
		NewsCommentListView comments = next(detail);
		final ListView cl = (ListView) comments.findViewById(R.id.news_comment_listview);
		Screens.waitFor(() -> cl.getAdapter().getCount() == 1);
		assertEquals("我的医生也是这么说的。", text(cl.getAdapter().getView(0, null, cl), R.id.comment_content));

		// a comment on the news, then a reply to Zhou Min's comment, both written in the screen's input
		final android.widget.EditText input = (android.widget.EditText) comments.findViewById(R.id.edit_txt);
		input.setText("Day 90 and still going");
		click(comments, R.id.send_btn);
		Screens.waitFor(() -> cl.getAdapter().getCount() == 2);
		// The new comment shows at index 0, so the list runs newest first and the seeded comment
		// moves to index 1.
		assertEquals("Day 90 and still going", text(cl.getAdapter().getView(0, null, cl), R.id.comment_content));
		cl.getAdapter().getView(1, null, cl).findViewById(R.id.reply).performClick();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		// Tapping reply on a comment turns the shared input into a reply, announced by its hint.
		assertEquals("回复Zhou Min", input.getHint().toString());
		input.setText("Mine too");
		click(comments, R.id.send_btn);
		Screens.waitFor(() -> cl.getAdapter().getCount() == 3);
		assertEquals("回复Zhou Min:Mine too", text(cl.getAdapter().getView(0, null, cl), R.id.comment_content));
		// The server appends comments, so its index 2 is the reply and its index 0 is the seeded
		// comment being replied to.
		JSONObject reply = item.getJSONArray("comments").getJSONObject(2);
		assertEquals("Mine too", reply.getString("reContent"));
		assertEquals(item.getJSONArray("comments").getJSONObject(0).getLong("reId"), reply.getLong("reTargetReId"));
		// its back returns to the list it was opened from, not to a new main screen
		click(detail, R.id.news_dtl_btn_back);
		assertTrue(detail.isFinishing());
		// Back only finishes the detail screen and starts no other.
		assertEquals(null, org.robolectric.Shadows.shadowOf(detail).getNextStartedActivity());
	}

	/**
	 * Unlike writeJpeg, this creates no parent folders, so the path's folder must already exist.
	 */
	private static void jpeg(String path, int w, int h) throws Exception {
		android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff3a7bd5);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
			bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	@Test
	public void changeTheFeedBackgroundToAnAlbumPicture() throws Exception {
		// Storage is reported mounted before the picture flow starts, as tapPopup does for the
		// photo popup.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		Main main = login();
		entry(main, R.string.main_shares);
		UserDiscoveryListView mine = next(main);
		final ListView lv = (ListView) mine.findViewById(R.id.frame_listview_allshare);
		// The wait is for the list to become visible rather than for a row count, because only the
		// page header row is used.
		Screens.waitFor(() -> lv.getVisibility() == View.VISIBLE);
		// Adapter row 0 is the page header, which holds the background view.
		row(lv, 0).findViewById(R.id.share_head_bg_view).performClick();
		final SelectPicture select = next(mine);
		click(select, R.id.album_lay);
		org.robolectric.shadows.ShadowActivity screen = org.robolectric.Shadows.shadowOf(select);
		// the album gives a picture, then the crop screen writes its 8:5 cut where it is asked to
		java.io.File photo = java.io.File.createTempFile("album", ".jpg");
		// The album hands back an 800 by 600 picture; its result leads the screen to start the
		// crop request.
		jpeg(photo.getPath(), 800, 600);
		screen.receiveResult(screen.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
				new android.content.Intent().setData(android.net.Uri.fromFile(photo)));
		android.content.Intent crop = screen.getNextStartedActivityForResult().intent;
		// aspectX 8 with 600 rows gives the 960 by 600 cut written below (960 / 600 = 8 / 5).
		assertEquals(8, crop.getIntExtra("aspectX", 0));
		jpeg(((android.net.Uri) crop.getParcelableExtra("output")).getPath(), 960, 600);
		// The result carries no data because the crop has already written its file to the
		// requested output.
		screen.receiveResult(crop, android.app.Activity.RESULT_OK, new android.content.Intent());
		Screens.waitFor(() -> select.isFinishing());
		String url = server.users.get("13800000001").getString("feedBgImgUrl");
		// The stored background URL must end with the key of a file the server received.
		assertTrue(server.account.files.keySet().stream().anyMatch(url::endsWith));
	}
}
