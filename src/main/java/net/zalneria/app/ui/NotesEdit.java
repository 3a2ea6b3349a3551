/*
 * Round-trips one text value: the "value" extra is shown with the cursor at its end, and Save
 * returns the current text under the same key with RESULT_OK.
 */
package net.zalneria.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import net.zalneria.app.R;
import net.zalneria.app.common.UIHelper;

/**
 * 编辑提醒备注：传入的 "value" 为原文，保存时以同一键返回
 */
public class NotesEdit extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notes_edit);

		final EditText notesTxt = (EditText) findViewById(R.id.notes_edit_txt);
		String value = getIntent().getStringExtra("value");
		// Null becomes empty so setSelection gets a valid index; a 16-character note puts the
		// cursor at index 16.
		notesTxt.setText(value == null ? "" : value);
		notesTxt.setSelection(notesTxt.getText().length());

		ImageButton backBtn = (ImageButton) findViewById(R.id.notes_edit_btn_back);
		backBtn.setOnClickListener(UIHelper.finish(this));
		Button saveBtn = (Button) findViewById(R.id.notes_edit_save);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent();
				// An empty field returns "", never null.
				data.putExtra("value", notesTxt.getText().toString());
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
