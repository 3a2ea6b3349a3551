/*
 * Shows question rows with content, a time line and a status label. Questions with imgFlag 1 get
 * an inline image in front of the text. When askerId is empty, the row shows the friendly ask time
 * and a status derived from the answer, closed and evaluate flags, plus an orange dot for unread
 * items or items awaiting evaluation. Otherwise the row shows fixed "他人提问" (asked by others) text.
 * The quesFrom value set by the caller decides whether the status label is hidden.
 */
package net.zalneria.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.zalneria.app.R;
import net.zalneria.app.bean.Question;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.widget.VerticalCenterImageSpan;

public class ListViewQuestionAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater listContainer;// 视图容器
	private int itemViewResource;// 自定义项视图源
	private List<Question> listItems;// 数据集合
	/**
	 * Default -1. getView only tests for 2, which hides the status label on rows with an empty
	 * askerId.
	 */
	private int quesFrom = -1;

	public ListViewQuestionAdapter(Context context, List<Question> data,
			int resource) {
		this.context = context;
		listContainer = LayoutInflater.from(this.context); // 创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void setQuesFrom(int quesFrom) {
		this.quesFrom = quesFrom;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;
		// Assumes any non-null convertView came from this adapter and carries a ListItemView tag.
		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(itemViewResource, null);
			// 获取控件对象
			listItemView = new ListItemView();
			listItemView.question_text = (TextView) convertView
					.findViewById(R.id.question_title_text);
			listItemView.question_time_txt = (TextView) convertView
					.findViewById(R.id.question_time_txt);
			listItemView.asked_flag = (TextView) convertView
					.findViewById(R.id.asked_flag);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		Question ques = listItems.get(position);

		if (ques.getImgFlag() == 1) {
			SpannableStringBuilder spanStringBuilder = new SpannableStringBuilder();
			spanStringBuilder.append("[开头图片]");
			// The image span covers the whole placeholder text, so the image replaces it on
			// screen. The space and content are appended after the span.
			spanStringBuilder.setSpan(new VerticalCenterImageSpan(context, R.drawable.question_image_flag), 0, spanStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		    spanStringBuilder.append(" ");
		    spanStringBuilder.append(ques.getContent());
		    listItemView.question_text.setText(spanStringBuilder);
		}
		else
			listItemView.question_text.setText(ques.getContent());
		listItemView.question_text.setTag(ques);
		// Rows with an empty askerId get the full status logic. Any other row falls through to the
		// fixed label.
		if (StringUtils.isEmpty(ques.getAskerId())) {
			listItemView.question_time_txt.setText(StringUtils
					.friendly_time(ques.getAskTime()));
			if (quesFrom == 2) {
				listItemView.asked_flag.setVisibility(View.INVISIBLE);
			} else {
				// The colour is reset to grey on every bind, so the orange from a recycled "待评价"
				// row does not carry over.
				listItemView.asked_flag.setTextColor(Color.parseColor("#666666"));
				// Unanswered questions show 已关闭 (closed) when isClosed is 1, else 待解答 (awaiting
				// answer). Answered ones show orange 待评价 (awaiting evaluation) when isEvaluate is
				// 0, else 已评价 (evaluated).
				if (ques.getIsAnswer() == 0) {
					if(ques.getIsClosed() == 1)
						listItemView.asked_flag.setText("已关闭");
					else
						listItemView.asked_flag.setText("待解答");
				} else {
					if (ques.getIsEvaluate() == 0) {
						listItemView.asked_flag.setText("待评价");
						listItemView.asked_flag.setTextColor(Color.parseColor("#ff9f00"));
					} else {
						listItemView.asked_flag.setText("已评价");
					}
				}
				// The dot appears when isRead is 0, or when the question is answered but not yet
				// evaluated. For example, isRead 1, isAnswer 1 and isEvaluate 0 still shows the
				// dot.
				if (ques.getIsRead() == 0
						|| (ques.getIsAnswer() == 1 && ques.getIsEvaluate() == 0)) {
					Drawable drawable = context.getResources().getDrawable(
							R.drawable.orange_circle_small);
					// setCompoundDrawables uses the drawable's existing bounds, so they are set to
					// its minimum size first.
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					listItemView.asked_flag.setCompoundDrawables(drawable,
							null, null, null); // 画在左边
				} else
					listItemView.asked_flag.setCompoundDrawables(null,
							null, null, null); // 消失
			}
		} else {
			listItemView.question_time_txt.setText("他人提问");
			// Made visible here because a recycled row may have been hidden by the quesFrom 2
			// branch.
			listItemView.asked_flag.setVisibility(View.VISIBLE);
			listItemView.asked_flag.setTextColor(Color.parseColor("#666666"));
			listItemView.asked_flag.setText("已解...");
			listItemView.asked_flag.setCompoundDrawables(null,
					null, null, null); // 消失
		}
		return convertView;
	}

	static class ListItemView { // 自定义控件集合
		public TextView question_text;// 问题
		public TextView question_time_txt;// 提问时间
		public TextView asked_flag;// 已提问标志
	}
}
