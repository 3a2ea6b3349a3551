/*
 * Shows questions as collapsible rows. Each title bar shows the question title, and when a key is
 * set, the first match of keyString is wrapped in an HTML font tag. Only the row whose position
 * equals selection shows its arrow and content. Tapping a title bar either collapses the open row
 * in place or records the tapped position and rebinds the list, so at most one row is open at a
 * time.
 */
package net.zalneria.app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.zalneria.app.R;
import net.zalneria.app.bean.Question;
import net.zalneria.app.common.StringUtils;

public class ListViewQuestionCaseAdapter extends BaseAdapter {
	private Context context;// 运行上下文
	private List<Question> listItems;// 数据集合
	private LayoutInflater listContainer;// 视图容器
	private int itemViewResource;// 自定义项视图源
	/**
	 * Position of the expanded row, or -1 when none is open; the click listener writes it and
	 * getView reads it.
	 */
	private int selection = -1;
	private String keyString;

	/**
	 * View holder built once per inflated row and stored as that row's tag, so recycled rows skip
	 * the findViewById lookups.
	 */
	static class ListItemView { // 自定义控件集合
		public RelativeLayout title_lay;
		public TextView question_title_text;
		public ImageView down_arrow;
		public RelativeLayout content_lay;
		public TextView question_content_txt;
	}

	public ListViewQuestionCaseAdapter(Context context, List<Question> data,
			int resource) {
		this.context = context;
		listContainer = LayoutInflater.from(this.context); // 创建视图容器并设置上下文
		itemViewResource = resource;
		listItems = data;
	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}
	
	public void setKeyString(String keyString){
		this.keyString = keyString;
	}
	
	public String getKeyString() { return keyString;}
	

	/**
	 * The tag is the holder attached in getView. A visible arrow means this row is open, so it is
	 * hidden here without a rebind. Otherwise the position stored on the arrow becomes the
	 * selection, and notifyDataSetChanged rebinds every visible row, which closes any other open
	 * one.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			   ListItemView lview = (ListItemView)v.getTag();
			   if(lview.down_arrow.getVisibility()==View.VISIBLE){
				   lview.down_arrow.setVisibility(View.INVISIBLE);
				   lview.content_lay.setVisibility(View.GONE);
				   selection = -1;
			   }else{
				   selection =(Integer) lview.down_arrow.getTag();
				   notifyDataSetChanged();
			   }
		}
		
	};
	// 获取 view 控件 id( UI 组件 ), 设置控件内容
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;
		if (convertView == null) {
			convertView = listContainer.inflate(this.itemViewResource, null); // 获取
																				// list_item
																				// 布局文件的视图
			listItemView = new ListItemView(); // 获取控件对象

			listItemView.title_lay = (RelativeLayout) convertView
					.findViewById(R.id.title_lay);
			listItemView.question_title_text = (TextView) convertView
					.findViewById(R.id.question_title_text);
			listItemView.down_arrow = (ImageView) convertView
					.findViewById(R.id.down_arrow);
			listItemView.content_lay = (RelativeLayout) convertView
					.findViewById(R.id.content_lay);
			listItemView.question_content_txt = (TextView) convertView
					.findViewById(R.id.question_content_txt);
			convertView.setTag(listItemView); // 设置控件集到 convertView
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// 为控件赋值
		Question ques = listItems.get(position);
		listItemView.title_lay.setTag(listItemView);
		listItemView.title_lay.setOnClickListener(listener);
		// Highlighting happens only when a key is set; indexOf is case-sensitive and finds only
		// the first occurrence, so later matches stay plain.
		if(!StringUtils.isEmpty(keyString)){
			String title = ques.getTitle();
			int index = title.indexOf(keyString);
			if(index<0){
				listItemView.question_title_text.setText(title);
			}else{
				// Example: title "how to sleep well" with key "sleep" gives index 7, producing
				// "how to " + the font-wrapped "sleep" + " well", which Html.fromHtml turns into
				// styled text.
				String str = title.substring(0,index)+"<font color= '#86c76c' type='bold'>"+keyString+"</font>"+title.substring(index+keyString.length());
				listItemView.question_title_text.setText(Html.fromHtml(str));
			}
		}else{
			listItemView.question_title_text.setText(ques.getTitle());
		}
		
		listItemView.down_arrow.setVisibility(View.INVISIBLE);
		// The position stored here is what the click listener reads back as the new selection.
		listItemView.down_arrow.setTag(position);
		listItemView.content_lay.setVisibility(View.GONE);
		listItemView.question_content_txt.setText(ques.getContent());
		listItemView.question_title_text.setTag(ques);
		// Each bind sets both views' visibility, so a recycled row that was open for another
		// position is closed unless it now holds the selected one.
		if(selection==position){
			listItemView.down_arrow.setVisibility(View.VISIBLE);
			listItemView.content_lay.setVisibility(View.VISIBLE);
		}else{
			listItemView.down_arrow.setVisibility(View.INVISIBLE);
			listItemView.content_lay.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	

}
