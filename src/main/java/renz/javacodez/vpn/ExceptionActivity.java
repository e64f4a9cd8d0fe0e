/*
 * Shows the text passed in the "error" intent extra inside a scrolling view. The view is built in
 * code rather than inflated from a layout.
 */
package renz.javacodez.vpn;

import adrt.ADRTLogCatReader;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ExceptionActivity extends BaseActivity
{
	TextView error;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		// The vertical container is centred and sized to its content, and the scroll view inside
		// it lets long stack traces scroll.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER;
		LinearLayout linear = new LinearLayout(this);
		linear.setOrientation(LinearLayout.VERTICAL);
		linear.setLayoutParams(param);
		setContentView(linear);
		ScrollView sc = new ScrollView(this);
		TextView errorText = new TextView(this);
		sc.addView(errorText);
		linear.addView(sc);
		String err = getIntent().getStringExtra("error");
		errorText.setText(err);
	}
}
