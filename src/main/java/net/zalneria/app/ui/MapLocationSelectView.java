/*
 * Lets the user name a location. The field is prefilled with the incoming poiInfo's name, or else
 * the current located address. OK returns a new PoiInfo under "poiInfo" with that name plus the
 * address and coordinates of the app's current location. The none button also returns RESULT_OK
 * but with an empty intent, so the caller tells the two apart by whether the extra is present.
 */
package net.zalneria.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import net.zalneria.app.R;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;

/**
 * 选择所在位置：输入地点名称（默认为当前定位的地址），坐标取当前定位；
 * “不显示位置”返回空。结果以 "poiInfo" 返回。
 */
public class MapLocationSelectView extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_location_select);
		findViewById(R.id.map_location_btn_back).setOnClickListener(UIHelper.finish(this));
		final EditText nameTxt = (EditText) findViewById(R.id.map_location_name);
		// May be null; OK still works then, but the result has an empty address and null
		// coordinates.
		final BDLocation location = mAppContext.getLocation();
		PoiInfo current = getIntent().getParcelableExtra("poiInfo");
		if (current != null)
			nameTxt.setText(current.name);
		else if (location != null && location.getAddrStr() != null)
			nameTxt.setText(location.getAddrStr());

		Button okBtn = (Button) findViewById(R.id.map_location_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trimmed, so whitespace-only input counts as empty; it is refused with a toast
				// and the screen stays open.
				String name = nameTxt.getText().toString().trim();
				if (StringUtils.isEmpty(name)) {
					UIHelper.ToastMessage(MapLocationSelectView.this, R.string.location_name_empty);
					return;
				}
				PoiInfo poi = new PoiInfo();
				poi.name = name;
				// Address and coordinates always come from the current location, never from the
				// incoming poiInfo, even when the user keeps its name.
				poi.address = location == null ? "" : location.getAddrStr();
				poi.location = location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
				Intent data = new Intent();
				data.putExtra("poiInfo", poi);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		Button noneBtn = (Button) findViewById(R.id.map_location_none);
		noneBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent());
				finish();
			}
		});
	}
}
