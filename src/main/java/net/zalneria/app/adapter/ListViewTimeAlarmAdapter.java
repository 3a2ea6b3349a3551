/*
 * Binds TimeAlarm records to timeline rows that show the alarm time and hint text, coloured by the
 * record's hint colour name. The names green, pink and gray each set a coloured left bar and a
 * lighter content background; any other name hides the bar and uses a white background. The pink
 * branch is the only place the click listener is attached. The listener reads the TimeAlarm back
 * from the content view's tag and opens the reminder view for its event.
 */
package net.zalneria.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.zalneria.app.R;
import net.zalneria.app.bean.TimeAlarm;
import net.zalneria.app.common.UIHelper;

public class ListViewTimeAlarmAdapter extends BaseAdapter {
	private Context context;					// 运行上下文
	private List<TimeAlarm> listItems;			// 数据集合
	private LayoutInflater listContainer;	// 视图容器
	private int itemViewResource;				// 自定义项视图源 

	static class ListItemView{				//自定义控件集合  
		public TextView time_txt;
		public ImageView time_cutline;
		public ImageView left_line;
		public TextView alarm_content;
	}

	/**
	 * 实例化Adapter
	 * @param context
	 * @param data
	 * @param resource
	 */
	public ListViewTimeAlarmAdapter(Context context, List<TimeAlarm> data,int resource) {
		this.context = context;			
		this.listContainer = LayoutInflater.from(context);	//创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
	}
	
	/**
	 * 获取数据集中列表项的总条数
	 */
	public int getCount() {
		return listItems.size();
	}
	
	/**
	 * 获取数据集中指定索引的数据项
	 */
	public Object getItem(int arg0) {
		return null;
	}

	/**
	 * 获取数据集中指定索引的数据项ID
	 */
	public long getItemId(int arg0) {
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		//自定义视图
		ListItemView  listItemView = null;
		
		// Inflate the row and build its holder only when nothing is recycled; otherwise reuse the
		// holder kept in the row's tag.
		if (convertView == null) {
			//获取列表项布局对象
			convertView = listContainer.inflate(this.itemViewResource, null);
			
			//获取控件对象
			listItemView = new ListItemView();
			listItemView.time_txt = (TextView)convertView.findViewById(R.id.time_txt);
			listItemView.time_cutline = (ImageView)convertView.findViewById(R.id.time_cutline);
			listItemView.left_line = (ImageView)convertView.findViewById(R.id.left_line);
			listItemView.alarm_content = (TextView)convertView
					.findViewById(R.id.alarm_content);
			
			//设置控件集到convertView
			convertView.setTag(listItemView);
		}else {
			listItemView = (ListItemView)convertView.getTag();
		}

		//获取当前项
		TimeAlarm alarm = listItems.get(position);
		
		//设置列表项的内容
		listItemView.time_txt.setText(alarm.getTime());
		
		// Each colour branch sets the bar's visibility as well as its colour, because a recycled
		// row may come from one whose bar was hidden by the final else branch.
		if (alarm.getHintColor().equals("green")) {
			listItemView.left_line.setBackgroundColor(Color.parseColor("#60b93d"));
			listItemView.left_line.setVisibility(View.VISIBLE);
			
			listItemView.alarm_content.setBackgroundColor(Color.parseColor("#e7f5e2"));
		} else if (alarm.getHintColor().equals("pink")){
			listItemView.left_line.setBackgroundColor(Color.parseColor("#eb6100"));
			listItemView.left_line.setVisibility(View.VISIBLE);
			
			listItemView.alarm_content.setBackgroundColor(Color.parseColor("#fce7d9"));
			// The listener depends on the tag set a few lines below, which is in place before
			// getView returns and so before any click can arrive.
			listItemView.alarm_content.setOnClickListener(listener);
		} else if (alarm.getHintColor().equals("gray")) {
			listItemView.left_line.setBackgroundColor(Color.parseColor("#bcbcbc"));
			listItemView.left_line.setVisibility(View.VISIBLE);
			
			listItemView.alarm_content.setBackgroundColor(Color.parseColor("#eeeeee"));
		} else {
			// Any name other than the three lowercase ones lands here, since equals is
			// case-sensitive. GONE removes the bar from the layout instead of only hiding it.
			listItemView.left_line.setVisibility(View.GONE);
			listItemView.alarm_content.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		listItemView.alarm_content.setText(alarm.getAlarmHint());
		// The click listener reads this tag, so it is set on every bind to match the record the
		// row now shows.
		listItemView.alarm_content.setTag(alarm);	//设置隐藏参数(item的信息)
		
		return convertView;
	}
	
	/**
	 * 时间提醒记录点击
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the TimeAlarm bound in getView. The null and colour checks let only a
			// pink record open the reminder view, which is given the adapter's context and the
			// record's event id.
			TimeAlarm alarm = (TimeAlarm) v.getTag();
			if (alarm != null && alarm.getHintColor().equals("pink")) {
				UIHelper.showRemindView(context, alarm.getEventId());
			}
		}
	};
}
