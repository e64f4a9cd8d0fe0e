/*
 * Runs the app as a scripted session instead of a check. After launch, each step from the steps
 * property acts on Main, then deliver hands on what it started. The screen is then printed, with
 * any new toast and any dialog still showing. An unknown step throws and ends the run, and an
 * empty property prints only the launch screen.
 */
package renz.javacodez.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.RadioGroup;

import app.galdatec.vpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: launches Main as Android would and prints its screen, then
 * the screen after each step of -Dsteps, a comma-separated list of
 * user=TEXT, pass=TEXT, network=N, connect, disconnect, about, crash, restart.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Main main = Host.launch();
		print(main, "launch");
		for (String step : System.getProperty("steps", "").split(","))
		{
			// Empty pieces, such as those from an empty property or a doubled comma, are skipped.
			if (step.isEmpty()) continue;
			// Splits at the first = only, so TEXT may itself contain =.
			String[] kv = step.split("=", 2);
			switch (kv[0])
			{
				case "user": main.<EditText>findViewById(R.id.username).setText(kv[1]); break;
				case "pass": main.<EditText>findViewById(R.id.password).setText(kv[1]); break;
				// N is a child position in the group, counting from 0.
				case "network": RadioGroup group = main.findViewById(R.id.network); group.check(group.getChildAt(Integer.parseInt(kv[1])).getId()); break;
				case "connect": main.findViewById(R.id.connect).performClick(); break;
				case "disconnect": main.findViewById(R.id.disconnect).performClick(); break;
				case "about": shadowOf(main).clickMenuItem(R.id.menu_about); break;
				case "crash":
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash step"));
					// The crash screen is printed here because deliver drops every started
					// activity except the engine's.
					System.out.print("ExceptionActivity:\n" + Host.screen(Robolectric.buildActivity(ExceptionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get().getWindow().getDecorView()));
					break;
				// Tears the old activity down before launching a new one, whose controller then
				// replaces it in Host.
				case "restart": Host.activity.pause().stop().destroy(); main = Host.launch(); break;
				default: throw new IllegalArgumentException("unknown step " + step);
			}
			Host.deliver(main);
			print(main, step);
		}
	}

	/**
	 * Toast count at the last print, so each print reports only a toast shown since then.
	 */
	private static int toasts;

	private static void print(Main main, String step)
	{
		System.out.println("== after " + step + " ==");
		System.out.print(Host.screen(main.getWindow().getDecorView()));
		if (ShadowToast.shownToastCount() > toasts) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		toasts = ShadowToast.shownToastCount();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) System.out.print("Dialog:\n" + Host.screen(dialog.getWindow().getDecorView()));
	}
}
