/*
 * Shows an error dialog that cannot be closed by a touch outside it. OK closes it, Copy puts the
 * currently shown text on the clipboard, and More hides itself, makes Copy visible and replaces
 * the message with the "stack" text from the launching intent. Copying after More therefore copies
 * that stack text.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.e1c.mobile.orders.R;

public class ErrorActivity extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setFinishOnTouchOutside(false);
		setContentView(R.layout.show_error);

		((TextView)findViewById(R.id.error_text)).setText(R.string.error_text);
		((Button)findViewById(R.id.error_btn_ok)).setOnClickListener(this);
		((Button)findViewById(R.id.error_btn_copy)).setOnClickListener(this);
		((Button)findViewById(R.id.error_btn_more)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.error_btn_ok) {
			finish();
		} else if (v.getId() == R.id.error_btn_copy) {
			Clipboard.setClip(this, "text", null, ((TextView)findViewById(R.id.error_text)).getText().toString(), null, null, false);
		} else if (v.getId() == R.id.error_btn_more) {
			v.setVisibility(View.GONE);
			((Button)findViewById(R.id.error_btn_copy)).setVisibility(View.VISIBLE);
			String stack = getIntent().getStringExtra("stack");
			((TextView)findViewById(R.id.error_text)).setText(stack);
		}
	}
}
