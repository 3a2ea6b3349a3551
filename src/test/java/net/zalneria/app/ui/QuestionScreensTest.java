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

/** Issue 4: doctors, asking a question, its thread. */
@RunWith(RobolectricTestRunner.class)
public class QuestionScreensTest extends ScreenTest {

	private static int rows(ListView lv) {
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private static View row(ListView lv, int i) {
		return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	@Test
	public void askADoctorThenReadTheThread() throws Exception {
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
		final PublishQuestionActivity ask = next(detail);
		assertEquals("Dr. Zhao", ((TextView) ask.findViewById(R.id.assign_doctor_txt)).getText().toString());
		type(ask, R.id.ques_content_txt, "Can I stop isoniazid when my liver test is high?");
		click(ask, R.id.commit_txt);
		Screens.waitFor(() -> ask.isFinishing());
		JSONObject q = server.question.questions.get(0);
		assertEquals("501", q.getString("appointDocId"));

		entry(main, R.string.main_questions);
		final QuestionListView mine = next(main);
		final ListView lv = (ListView) mine.findViewById(R.id.frame_question_listview);
		Screens.waitFor(() -> rows(lv) == 1);
		lv.performItemClick(row(lv, 0), 1, 0);
		final QuestionChatListView thread = next(mine);
		final ListView talk = (ListView) thread.findViewById(R.id.talkmessage);
		Screens.waitFor(() -> talk.getAdapter() != null && talk.getAdapter().getCount() == 1);
	}
}
