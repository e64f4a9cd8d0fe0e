/*
 * Turns an uncaught exception into a crash screen. The stack trace goes as text in the "error"
 * extra of an intent for ExceptionActivity, started from the given activity, and then the process
 * kills itself.
 */
package renz.javacodez.vpn;

import android.app.Activity;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private final Activity activity;

	public ExceptionHandler(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e)
	{
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		Intent intent = new Intent(activity, ExceptionActivity.class);
		intent.putExtra("error", trace.toString());
		activity.startActivity(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
