/*
 * Drives the app under Robolectric for MainTest and Start. launch starts the local panel, sends
 * AsyncTask work to one real background thread, binds the engine service and creates Main. After a
 * user action, deliver replays what Main asked Android to start. settle waits for the background
 * work and drains the main looper, and screen flattens a view tree into text for assertions.
 * launch's executor and settle share the running counter, so settle must follow any action that
 * starts a fetch.
 */
package renz.javacodez.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVpnService;

import panel.Panel;

/** Plays Android's part under Robolectric: the engine's service, the started intents, the fetches. */
class Host
{
	/**
	 * Each launch replaces both fields, so after a restart they point at the newest service and
	 * activity.
	 */
	static ServiceController<OpenVpnService> engine;
	static ActivityController<Main> activity;
	/**
	 * A single thread runs the AsyncTask bodies one at a time, in the order they were queued.
	 */
	private static final ExecutorService background = Executors.newSingleThreadExecutor();
	private static final AtomicInteger running = new AtomicInteger();

	static Main launch() throws Exception
	{
		Panel.start();
		// The count goes up before the task is queued, so settle can never see zero between
		// execute and the start of the task.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			running.incrementAndGet();
			background.execute(() -> {
				try
				{
					task.run();
				}
				finally
				{
					// Decremented in finally even when the task throws, or settle would spin
					// forever.
					running.decrementAndGet();
				}
			});
		});
		Application app = RuntimeEnvironment.getApplication();
		engine = Robolectric.buildService(OpenVpnService.class).create();
		// bindService from the app then gets this one service's binder, so the connectors and
		// startCommand reach the same engine instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVpnService.class), engine.get().onBind(null));
		activity = Robolectric.buildActivity(Main.class).setup();
		// Fetches that Main starts while being set up have finished before it is returned.
		settle();
		return activity.get();
	}

	/** Hands the started activities and services on, as Android would, then lets the fetches end. */
	static void deliver(Main main)
	{
		ShadowActivity.IntentForResult consent;
		while ((consent = shadowOf(main).getNextStartedActivityForResult()) != null)
		{
			// the user accepts the VPN consent that VpnService.prepare asked for, and Android keeps it
			ShadowVpnService.setPrepareResult(null);
			// receiveResult hands RESULT_OK to Main's onActivityResult, as Android would after the
			// consent dialog.
			shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);
		}
		Intent intent;
		while ((intent = shadowOf(main).getNextStartedActivity()) != null)
		{
			// Only the engine's entry activity is created; any other started activity is taken off
			// the queue and dropped.
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(GrantPermissionsActivity.class.getName()))
				Robolectric.buildActivity(GrantPermissionsActivity.class, intent).create();
		}
		while ((intent = shadowOf(main).getNextStartedService()) != null)
		{
			// Every started service goes to the one engine; the stub's onStartCommand posts the
			// step to Connected on the main looper, which the following settle runs.
			engine.withIntent(intent).startCommand(0, 1);
		}
		settle();
	}

	/** Waits for the background tasks and delivers their results on the main thread. */
	static void settle()
	{
		// The loop repeats because idling the main looper can run results that queue more
		// background tasks.
		do
		{
			while (running.get() > 0) Thread.yield();
			shadowOf(Looper.getMainLooper()).idle();
		}
		while (running.get() > 0);
	}

	/** What a view tree shows: each shown text, field and button, and whether it is enabled. */
	static String screen(View view)
	{
		StringBuilder sb = new StringBuilder();
		// A hidden or gone view adds nothing, and neither do its children.
		if (view.getVisibility() != View.VISIBLE) return "";
		if (view instanceof TextView)
		{
			TextView text = (TextView) view;
			// An empty, enabled EditText whose hint is Name gives "EditText: (Name)"; with no hint
			// it shows "(null)". Only exact red or green text gets a colour tag.
			sb.append(view.getClass().getSimpleName()).append(": ")
				.append(text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")")
				.append(view.isEnabled() ? "" : " [disabled]").append(view instanceof Checkable && ((Checkable) view).isChecked() ? " [checked]" : "")
				.append(text.getCurrentTextColor() == Color.RED ? " [red]" : text.getCurrentTextColor() == Color.GREEN ? " [green]" : "").append('\n');
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				sb.append(screen(((ViewGroup) view).getChildAt(i)));
		}
		return sb.toString();
	}
}
