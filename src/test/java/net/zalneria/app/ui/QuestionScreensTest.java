/*
 * These Robolectric tests walk through the app's doctor, question, case-library and help screens
 * as a user would, then check what reached the inherited `server` object: recorded questions,
 * uploaded files, evaluations and users' doctor lists. Each test logs in with the inherited
 * `login()`, opens an entry of the main screen and moves from screen to screen with `next` or
 * `started`. It polls with `Screens.waitFor` or `waitLong` before reading any list, because rows
 * appear only after loading. Some tests first set up server data such as questions, answers, users
 * or groups, so the screens open with known content. The `rows` and `row` helpers skip header and
 * footer views, so counts and indexes refer to data rows only.
 */
package net.zalneria.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.zalneria.app.R;
import net.zalneria.app.Screens;

/** Doctors, asking a question, its thread. */
@RunWith(RobolectricTestRunner.class)
public class QuestionScreensTest extends ScreenTest {

	/**
	 * A ListView with headers or footers wraps its adapter, and the wrapper's count includes those
	 * views. Subtracting them leaves the data rows only: 1 header, 2 data rows and no footer give
	 * an adapter count of 3 and a result of 2.
	 */
	private static int rows(ListView lv) {
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/**
	 * Data row i sits after the header views in the wrapped adapter, so the index is shifted by
	 * the header count. Passing no view to reuse makes the adapter build a view for that position.
	 */
	private static View row(ListView lv, int i) {
		return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void askADoctorThenReadTheThread() throws Exception {
		Main main = login();
		entry(main, R.string.main_doctors);
		final DoctorListView doctors = next(main);
		final ViewPager pages = (ViewPager) doctors.findViewById(R.id.docPagers);
		// The doctor list is read only once its pager has exactly two pages.
		Screens.waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2);
		final ListView first = (ListView) pages.getChildAt(0);
		waitLong(() -> rows(first) == 2);
		// Passes position 1 for the first data row. This matches a list with one header view, the
		// same form that the evaluation test writes out with getHeaderViewsCount().
		first.performItemClick(row(first, 0), 1, 0);
		final DoctorDetail detail = next(doctors);
		Screens.waitFor(() -> Screens.texts(detail).contains("Dr. Zhao"));
		Screens.savePng(doctors, "doctor-list");
		Screens.savePng(detail, "doctor-detail");

		click(detail, R.id.to_ask_question);
		// `started` returns a controller rather than the activity, because `pickPhoto` and
		// `takePhoto` deliver their results through it.
		org.robolectric.android.controller.ActivityController<PublishQuestionActivity> asking = started(detail);
		final PublishQuestionActivity ask = asking.get();
		assertEquals("Dr. Zhao", ((TextView) ask.findViewById(R.id.assign_doctor_txt)).getText().toString());
		type(ask, R.id.ques_content_txt, "Can I stop isoniazid when my liver test is high?");
		final android.widget.GridView grid = (android.widget.GridView) ask.findViewById(R.id.selected_pic_gridview);
		tapAddCell(grid);
		pickPhoto(asking, "liver1.jpg");
		// The grid is checked for a count of 2 after one picture is picked.
		Screens.waitFor(() -> grid.getAdapter().getCount() == 2);
		Screens.savePng(ask, "publish-question");
		click(ask, R.id.commit_txt);
		Screens.waitFor(() -> ask.isFinishing());
		// The question just sent is the first one recorded. 501 is also the id under which Dr.
		// Zhao is known to the chat kit in the RongCloud test.
		JSONObject q = server.question.questions.get(0);
		assertEquals("501", q.getString("appointDocId"));
		// The image id sent with the question must already be a key in the uploaded files, so the
		// picture was uploaded before the question was sent.
		assertTrue(server.account.files.containsKey(q.getJSONArray("images").getString(0)));

		org.robolectric.android.controller.ActivityController<QuestionChatListView> opened = openMyQuestion(main);
		final QuestionChatListView thread = opened.get();
		final ListView talk = (ListView) thread.findViewById(R.id.talkmessage);
		// The chat list is read by raw adapter index, with no header offset. Index 0 is the
		// question itself.
		final View asked = talk.getAdapter().getView(0, null, talk);
		Screens.waitFor(() -> showsPhoto(asked));

		// asked again with a camera photo
		click(thread, R.id.showimage_btn);
		takePhoto(opened);
		Screens.waitFor(() -> showsPhoto(thread.findViewById(R.id.image_lay)));
		type(thread, R.id.edit_txt, "The liver test is normal again");
		click(thread, R.id.send_btn);
		Screens.waitFor(() -> talk.getAdapter().getCount() == 2);
		// details[1] is the follow-up message, because the asked question holds index 0. Its image
		// is checked by its thumbnail URL.
		String url = q.getJSONArray("details").getJSONObject(1).getJSONArray("images").getJSONObject(0).getString("thumbUrl");
		assertTrue(server.account.files.containsKey(url));
		final View again = talk.getAdapter().getView(1, null, talk);
		Screens.waitFor(() -> showsPhoto(again));
	}

	/** A picture picked from the album whose file name has no extension, sent in the thread: the server has the message with it. */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void albumPictureWithoutExtensionSentInTheThread() throws Exception {
		// The question is created on the server before login, so "my questions" shows exactly the
		// one row that openMyQuestion waits for.
		JSONObject q = server.question.ask(server.users.get("13800000001"),
				new JSONObject().put("content", "Is this rash from the pills?").put("appointDocId", "501"));
		Main main = login();
		org.robolectric.android.controller.ActivityController<QuestionChatListView> opened = openMyQuestion(main);
		final QuestionChatListView thread = opened.get();
		final ListView talk = (ListView) thread.findViewById(R.id.talkmessage);
		click(thread, R.id.showimage_btn);
		// The file name has no extension, so the upload cannot rely on the name to tell the
		// picture type.
		pickPhoto(opened, "IMG_20160412_093015");
		Screens.waitFor(() -> showsPhoto(thread.findViewById(R.id.image_lay)));
		type(thread, R.id.edit_txt, "It is spreading to my arms");
		click(thread, R.id.send_btn);
		Screens.waitFor(() -> talk.getAdapter().getCount() == 2);
		JSONObject sent = q.getJSONArray("details").getJSONObject(1);
		assertEquals("It is spreading to my arms", sent.getString("content"));
		assertEquals(1, sent.getJSONArray("images").length());
		assertTrue(server.account.files.containsKey(sent.getJSONArray("images").getJSONObject(0).getString("thumbUrl")));
	}

	/** Opens the user's one question from "my questions", once its thread shows the first message. */
	private org.robolectric.android.controller.ActivityController<QuestionChatListView> openMyQuestion(Main main) throws Exception {
		entry(main, R.string.main_questions);
		final QuestionListView mine = next(main);
		final ListView lv = (ListView) mine.findViewById(R.id.frame_question_listview);
		// Exactly one row must be present, or the click below could open some other question.
		Screens.waitFor(() -> rows(lv) == 1);
		lv.performItemClick(row(lv, 0), 1, 0);
		org.robolectric.android.controller.ActivityController<QuestionChatListView> opened = started(mine);
		final ListView talk = (ListView) opened.get().findViewById(R.id.talkmessage);
		// The adapter can still be null right after the screen starts, so it is checked before its
		// count is read.
		Screens.waitFor(() -> talk.getAdapter() != null && talk.getAdapter().getCount() == 1);
		return opened;
	}

	/** Logs in and taps "ask" on the first doctor's page; the question screen is the next one started. */
	private DoctorDetail askFirstDoctor() throws Exception {
		// These are the same steps the first test takes to reach Dr. Zhao's page.
		Main main = login();
		entry(main, R.string.main_doctors);
		final DoctorListView doctors = next(main);
		final ViewPager pages = (ViewPager) doctors.findViewById(R.id.docPagers);
		Screens.waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2);
		final ListView first = (ListView) pages.getChildAt(0);
		waitLong(() -> rows(first) == 2);
		first.performItemClick(row(first, 0), 1, 0);
		final DoctorDetail detail = next(doctors);
		Screens.waitFor(() -> Screens.texts(detail).contains("Dr. Zhao"));
		click(detail, R.id.to_ask_question);
		return detail;
	}

	@Test
	public void emptyQuestionCannotBeSent() throws Exception {
		DoctorDetail detail = askFirstDoctor();
		PublishQuestionActivity ask = next(detail);
		// Both whitespace and empty text are typed, and the button is checked after the last one.
		// Nothing must be recorded on the server.
		type(ask, R.id.ques_content_txt, "   ");
		type(ask, R.id.ques_content_txt, "");
		assertFalse(ask.findViewById(R.id.commit_txt).isEnabled());
		assertTrue(server.question.questions.isEmpty());
	}

	@Test
	public void cameraPhotoIsSentAfterTheQuestionScreenWasRecreated() throws Exception {
		DoctorDetail detail = askFirstDoctor();
		org.robolectric.android.controller.ActivityController<PublishQuestionActivity> asking = started(detail);
		tapAddCell((android.widget.GridView) asking.get().findViewById(R.id.selected_pic_gridview));
		// `openCamera` returns the camera intent. Its EXTRA_OUTPUT names the file the photo is to
		// be written to.
		android.content.Intent camera = openCamera(asking.get());
		// The screen is paused and stopped before it is recreated, the order in which a screen
		// leaves the front for the camera.
		asking.pause().stop();
		// the system recreates the screen while the camera is in front
		asking.recreate();
		// The JPEG is written to the path chosen before recreation. The question then carries one
		// image only if the new instance still knows that path.
		writeJpeg(new java.io.File(((android.net.Uri) camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath()));
		final PublishQuestionActivity ask = asking.get();
		// The result goes to the recreated instance, with the camera intent that the first
		// instance started.
		org.robolectric.Shadows.shadowOf(ask).receiveResult(camera, android.app.Activity.RESULT_OK, null);
		type(ask, R.id.ques_content_txt, "Is this rash from the pills?");
		click(ask, R.id.commit_txt);
		Screens.waitFor(() -> ask.isFinishing());
		assertEquals(1, server.question.questions.get(0).getJSONArray("images").length());
	}

	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	@Test
	public void caseLibraryListsQuestionsAndSearchFindsOne() throws Exception {
		// Both questions belong to a second user. The case library therefore lists questions that
		// are not the logged-in user's, two rows here.
		JSONObject li = server.addUser("13800000002", "health456", new JSONObject().put("nickName", "Li Lei"));
		server.question.ask(li, new JSONObject().put("content", "Does rifampicin turn urine orange?"));
		server.question.ask(li, new JSONObject().put("content", "Can I drink milk with isoniazid?"));
		Main main = login();
		entry(main, R.string.main_question_cases);
		QuestionCaseListView cases = next(main);
		assertEquals(main.getString(R.string.main_question_cases),
				((TextView) cases.findViewById(R.id.question_list_title)).getText().toString());
		final ListView all = (ListView) cases.findViewById(R.id.frame_question_listview);
		Screens.waitFor(() -> rows(all) == 2);
		Screens.savePng(cases, "case-library");

		entry(main, R.string.main_question_search);
		QuestionSearchListView search = next(main);
		type(search, R.id.search_txt, "isoniazid");
		// The results are awaited only after cancel_txt is clicked, following the typed term. Only
		// the question mentioning isoniazid matches.
		click(search, R.id.cancel_txt);
		final ListView found = (ListView) search.findViewById(R.id.frame_question_listview);
		// The raw adapter count is used here, with no header subtraction.
		Screens.waitFor(() -> found.getAdapter().getCount() == 1);
		found.getAdapter().getView(0, null, found).findViewById(R.id.title_lay).performClick();
		// The row view is built again after the click, so it reflects the expanded state and shows
		// content_lay.
		View shown = found.getAdapter().getView(0, null, found);
		assertEquals(View.VISIBLE, shown.findViewById(R.id.content_lay).getVisibility());
		assertEquals("Can I drink milk with isoniazid?",
				((TextView) shown.findViewById(R.id.question_content_txt)).getText().toString());
	}

	@Test
	public void evaluateTheDoctorFromTheAnsweredThread() throws Exception {
		JSONObject q = server.question.ask(server.users.get("13800000001"),
				new JSONObject().put("content", "Is joint pain a side effect of pyrazinamide?").put("appointDocId", "501"));
		// Answering before login gives the thread a doctor's message, and with it the evaluate
		// button waited on below.
		server.question.answer(q.getLong("questId"), "It can be; tell us if it gets worse.");
		Main main = login();
		entry(main, R.string.main_questions);
		QuestionListView mine = next(main);
		final ListView lv = (ListView) mine.findViewById(R.id.frame_question_listview);
		Screens.waitFor(() -> rows(lv) == 1);
		lv.performItemClick(row(lv, 0), 1, 0);
		QuestionChatListView thread = next(mine);
		final View evaluate = thread.findViewById(R.id.evaluate_txt_top);
		Screens.waitFor(() -> evaluate.getVisibility() == View.VISIBLE);
		// the thread's first message (the question) and the doctor's answer, drawn as the list shows them
		final ListView talk = (ListView) thread.findViewById(R.id.talkmessage);
		// Rows 0 and 1 of the chat list are the question and the answer, in that order.
		assertEquals("Is joint pain a side effect of pyrazinamide?",
				((TextView) talk.getAdapter().getView(0, null, talk).findViewById(R.id.messagedetail_row_text)).getText().toString());
		final View answer = talk.getAdapter().getView(1, null, talk);
		assertEquals("It can be; tell us if it gets worse.",
				((TextView) answer.findViewById(R.id.messagedetail_row_text)).getText().toString());
		evaluate.performClick();
		final DoctorEvaluate eval = next(thread);
		assertEquals("Dr. Zhao", ((TextView) eval.findViewById(R.id.user_name)).getText().toString());
		click(eval, R.id.star4);
		type(eval, R.id.evaluate_content, "Clear and quick answer");
		click(eval, R.id.commit_txt);
		Screens.waitFor(() -> eval.isFinishing());
		// `q` is the JSON object the server itself holds, so the evaluation written on submit is
		// visible through it. Four stars give a score of 4.
		assertEquals(4, q.getJSONObject("evaluation").getInt("score"));
		// Submitting an evaluation also marks the question closed.
		assertEquals(1, q.getInt("isClosed"));

		// the doctor's picture opens the doctor's page, whose questions open read-only
		answer.findViewById(R.id.messagegedetail_rov_icon).performClick();
		final DoctorDetail doctor = next(thread);
		final ListView asked = (ListView) doctor.findViewById(R.id.ask_ans_listview);
		// The doctor's page lists the one answered question.
		Screens.waitFor(() -> rows(asked) == 1);
		View question = row(asked, 0);
		assertEquals("Is joint pain a side effect of pyrazinamide?",
				((TextView) question.findViewById(R.id.question_title_text)).getText().toString());
		// The position here is the header count, which is the first data row.
		asked.performItemClick(question, asked.getHeaderViewsCount(), 0);
		final QuestionChatHideListView read = next(doctor);
		final ListView readTalk = (ListView) read.findViewById(R.id.talkmessage);
		// The read-only thread holds the same two messages, with the answer at index 1.
		Screens.waitFor(() -> readTalk.getAdapter() != null && readTalk.getAdapter().getCount() == 2);
		assertEquals("It can be; tell us if it gets worse.", ((TextView) readTalk.getAdapter().getView(1, null, readTalk)
				.findViewById(R.id.messagedetail_row_text)).getText().toString());
	}

	@Test
	public void chatWithADoctorOverRongCloud() throws Exception {
		Main main = login();
		// the main screen connects to RongCloud with the token the app server gives
		Screens.waitFor(() -> io.rong.imkit.RongIM.isConnected() && "10001".equals(io.rong.imkit.RongIM.getCurrentUserId()));
		assertEquals("Wang Fang", io.rong.imkit.RongIM.getInstance().getUserInfo("10001").getName());
		entry(main, R.string.main_doctors);
		DoctorListView doctors = next(main);
		final ViewPager pages = (ViewPager) doctors.findViewById(R.id.docPagers);
		Screens.waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2);
		final ListView first = (ListView) pages.getChildAt(0);
		waitLong(() -> rows(first) == 2);
		// The doctor's name is checked after the doctor list has loaded, when the kit knows id 501
		// as Dr. Zhao.
		assertEquals("Dr. Zhao", io.rong.imkit.RongIM.getInstance().getUserInfo("501").getName());
		row(first, 0).findViewById(R.id.talk_txt).performClick();
		android.content.Intent chat = org.robolectric.Shadows.shadowOf(doctors).getNextStartedActivity();
		// The title in the conversation URI is percent-encoded, so "Dr. Zhao" appears as
		// Dr.%20Zhao.
		assertEquals("rong://net.zalneria.app/conversation/private?targetId=501&title=Dr.%20Zhao", chat.getDataString());
		assertTrue(Screens.texts(handler(chat)).contains("与Dr. Zhao聊天"));
	}

	/** Opens the screen that the app's manifest gives the intent (the kit's screens have none of their own here). */
	private static android.app.Activity handler(android.content.Intent intent) throws Exception {
		// Resolves the intent through the package manager, so the match comes from the app's
		// manifest. The test fails with the intent in its message if nothing matches.
		android.content.pm.ResolveInfo r = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		assertTrue("no screen for " + intent, r != null);
		// The named class is loaded, and the activity is built with the intent and taken through
		// setup before it is returned.
		return org.robolectric.Robolectric.buildActivity(Class.forName(r.activityInfo.name).asSubclass(android.app.Activity.class), intent)
				.setup().get();
	}

	/** Gives the scanner screen a picture of a QR code with this text, as the album would. */
	private static void scanPicture(CaptureActivity scan, String text) throws Exception {
		// Builds a 240 by 240 QR code of the text. The bitmap below has the same size, so each
		// pixel maps to one matrix cell.
		com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter().encode(
				text, com.google.zxing.BarcodeFormat.QR_CODE, 240, 240);
		android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(240, 240, android.graphics.Bitmap.Config.ARGB_8888);
		// Set cells become opaque black and the others opaque white.
		for (int y = 0; y < 240; y++)
			for (int x = 0; x < 240; x++)
				bmp.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
		// The PNG is written at full quality to a temporary file that the result URI points to.
		java.io.File png = java.io.File.createTempFile("qrcode", ".png");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
			bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		// The scanner must already have started an activity for a result, the album request. That
		// request is consumed and answered as if a picture had been chosen.
		org.robolectric.shadows.ShadowActivity s = org.robolectric.Shadows.shadowOf(scan);
		s.receiveResult(s.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
				new android.content.Intent().setData(android.net.Uri.fromFile(png)));
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void addADoctorByTheirQrCode() throws Exception {
		Main main = login();
		entry(main, R.string.main_doctors);
		DoctorListView doctors = next(main);
		click(doctors, R.id.slash_txt);
		final CaptureActivity scan = next(doctors);
		// The scanned URL ends in 503, the id expected in the user's doctor list.
		scanPicture(scan, "https://ws.health-app.example/pub/doctor/503");
		Screens.waitFor(() -> scan.isFinishing());
		assertEquals(scan.getString(R.string.add_doctor_success), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// The added doctor is the first entry of the user's "doctors" array.
		assertEquals(503, server.users.get("13800000001").getJSONArray("doctors").getLong(0));

		// the doctor list has a tab of the user's own doctors, listing the one added
		entry(main, R.string.main_doctors);
		final DoctorListView again = next(main);
		final ViewPager pages = (ViewPager) again.findViewById(R.id.docPagers);
		// Once the user has a doctor of their own, the pager grows from two pages to three, and
		// the third tab lists that doctor.
		Screens.waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 3);
		android.view.ViewGroup tabs = (android.view.ViewGroup) again.findViewById(R.id.viewGroup);
		assertEquals("我的医生", ((TextView) tabs.getChildAt(2)).getText().toString());
		tabs.getChildAt(2).performClick();
		// The pager's child order need not follow page order, so the children are searched for the
		// one tagged as page 2. That page must hold one row, Dr. Sun.
		Screens.waitFor(() -> {
			for (int i = 0; i < pages.getChildCount(); i++)
				if (Integer.valueOf(2).equals(pages.getChildAt(i).getTag(R.id.docPagers)) && rows((ListView) pages.getChildAt(i)) == 1)
					return "Dr. Sun".equals(((TextView) row((ListView) pages.getChildAt(i), 0).findViewById(R.id.user_name)).getText().toString());
			return false;
		});
	}

	@Test
	public void seventhDoctorGroupTabKeepsTheListOpen() throws Exception {
		// Groups G3 to G7 are added, five in all, which makes six pages (index 0 to 5) and seven
		// tabs.
		for (int i = 3; i <= 7; i++)
			server.question.groups.put(new JSONObject().put("groupId", "G" + i).put("groupTitle", "科室" + i).put("groupSource", "hospital"));
		Main main = login();
		entry(main, R.string.main_doctors);
		DoctorListView doctors = next(main);
		final ViewPager pages = (ViewPager) doctors.findViewById(R.id.docPagers);
		Screens.waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 6);
		android.view.ViewGroup tabs = (android.view.ViewGroup) doctors.findViewById(R.id.viewGroup);
		assertEquals(7, tabs.getChildCount());
		// Clicking the sixth tab shows page 5. The seventh tab has no page of its own, so the
		// pager must stay on 5 and the screen must stay open.
		tabs.getChildAt(5).performClick();
		tabs.getChildAt(6).performClick();
		assertEquals(5, pages.getCurrentItem());
		assertFalse(doctors.isFinishing());
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void helpPageScriptsOpenChatCallPagesAndTheScanner() throws Exception {
		Main main = login();
		// the doctors shown in the doctor list are known by name to the chat and call screens
		entry(main, R.string.main_doctors);
		final ViewPager pages = (ViewPager) next(main).findViewById(R.id.docPagers);
		Screens.waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2);
		// The doctor list is loaded first, so the chat and call screens later know 501 as Dr.
		// Zhao.
		waitLong(() -> rows((ListView) pages.getChildAt(0)) == 2);
		entry(main, R.string.main_setting);
		Setting setting = next(main);
		click(setting, R.id.help_lay);
		InnerWebview help = next(setting);
		org.robolectric.shadows.ShadowWebView web = org.robolectric.Shadows.shadowOf((android.webkit.WebView) help.findViewById(R.id.inner_webview));
		org.robolectric.shadows.ShadowActivity screen = org.robolectric.Shadows.shadowOf(help);
		// a link to another site leaves the app, one to the service's own pages stays here
		android.webkit.WebView view = (android.webkit.WebView) help.findViewById(R.id.inner_webview);
		// The outcome is decided by the URL's site: a foreign site is handed to another screen,
		// while the service's own page loads in this WebView.
		web.getWebViewClient().shouldOverrideUrlLoading(view, "https://other.example/page.html");
		assertEquals("https://other.example/page.html", screen.getNextStartedActivity().getDataString());
		web.getWebViewClient().shouldOverrideUrlLoading(view, "https://ws.health-app.example/pub/faq/drugs.html");
		assertEquals("https://ws.health-app.example/pub/faq/drugs.html", web.getLastLoadedUrl());
		// what the page's script calls on the objects the screen gives it
		((InnerWebview.JSObject) web.getJavascriptInterface("ChatObj")).chatWithRongCloud("501", "Dr. Zhao");
		android.content.Intent chat = screen.getNextStartedActivity();
		assertEquals("rong://net.zalneria.app/conversation/private?targetId=501&title=Dr.%20Zhao", chat.getDataString());
		assertTrue(Screens.texts(handler(chat)).contains("与Dr. Zhao聊天"));
		((InnerWebview.JSObject) web.getJavascriptInterface("ChatObj")).startSingleCall("501", 2);
		android.content.Intent call = screen.getNextStartedActivity();
		assertEquals("RongVoIP.SINGLEVIDEO", call.getAction());
		assertEquals("501", call.getStringExtra("targetId"));
		assertTrue(Screens.texts(handler(call)).contains("视频通话：Dr. Zhao"));
		((InnerWebview.JSObject) web.getJavascriptInterface("WebObj")).tbGotoUrl("https://ws.health-app.example/pub/faq/drugs.html");
		android.content.Intent page = screen.getNextStartedActivity();
		// The page opens in a new screen whose URL carries a timestamp query parameter added after
		// the given address.
		assertTrue(page.getStringExtra("url").startsWith("https://ws.health-app.example/pub/faq/drugs.html?timestamp="));
		((InnerWebview.JSObject) web.getJavascriptInterface("QrObj")).scanQrFunc("faq");
		android.content.Intent scan = screen.getNextStartedActivity();
		assertEquals("faq", scan.getStringExtra("optFlag"));
		// the scanned code of one of the service's pages opens that page
		final CaptureActivity scanner = org.robolectric.Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		scanPicture(scanner, "https://ws.health-app.example/pub/faq/drugs.html");
		Screens.waitFor(() -> scanner.isFinishing());
		// A scanned address of one of the service's pages opens that page, passed as the "url"
		// extra.
		assertEquals("https://ws.health-app.example/pub/faq/drugs.html",
				org.robolectric.Shadows.shadowOf(scanner).getNextStartedActivity().getStringExtra("url"));
	}
}
