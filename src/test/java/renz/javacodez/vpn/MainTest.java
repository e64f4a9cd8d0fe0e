package renz.javacodez.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.galdatec.vpn.R;
import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.ProfileManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainTest
{
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Launches a new Main, fills both fields and clicks connect; whatever the click starts stays
	 * queued until the caller runs Host.deliver.
	 */
	private Main connect(String username, String password) throws Exception
	{
		Main main = Host.launch();
		((EditText) main.findViewById(R.id.username)).setText(username);
		((EditText) main.findViewById(R.id.password)).setText(password);
		main.findViewById(R.id.connect).performClick();
		return main;
	}

	private static String text(Main main, int id)
	{
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private void noNetwork()
	{
		// With no active network info, Utils.isNetworkConnected gives false for the rest of the
		// test.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void launchFillsTheSavedAccount() throws Exception
	{
		// Saved before launch, so the filled fields show what Main reads at start-up.
		Config.getConfig(app).setUsername("alice");
		Config.getConfig(app).setPassword("secret");
		Main main = Host.launch();
		String screen = Host.screen(main.getWindow().getDecorView());
		assertTrue(screen, screen.contains("VPN Client") && screen.contains("About"));
		assertEquals("alice", text(main, R.id.username));
		assertEquals("secret", text(main, R.id.password));
		assertEquals("Disconnected", text(main, R.id.status));
		assertEquals(View.VISIBLE, main.findViewById(R.id.connect).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.disconnect).getVisibility());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
		assertNull("the notice address has no notice", ShadowDialog.getLatestDialog());
	}

	@Test
	public void startUpUpdateSavesTheNewerListForTheNextConnect() throws Exception
	{
		Main main = connect("alice", "secret");
		// This toast comes from the server-list fetch that finished inside launch's settle.
		assertEquals("Server Update Success", ShadowToast.getTextOfLatestToast());
		assertTrue(JsonManager.ServerUpdate.readFile(new File(main.getFilesDir(), "servers.json")).contains("1.0.1"));
		Host.deliver(main);
		// The hosts differ from the offline case in connectSavesTheAccountAndStartsTheEngine,
		// which shows the connect read the list the update saved.
		assertTrue(prefs.getString("server", "").matches("vpn[34].example.net"));
	}

	@Test
	public void onlyANewerVersionReplacesTheSavedList() throws Exception
	{
		noNetwork();
		Main main = Host.launch();
		File saved = new File(main.getFilesDir(), "servers.json");
		String[][] cases = {{"1.0.1", "1.0.1", "1.0.1"}, {"1.0.1", "1.0", "1.0.1"}, {"1.0.1", "1.0.1.1", "1.0.1.1"},
			{"1.2.0", "1.10.0", "1.10.0"}, {"1.2.0", "1.1.9", "1.2.0"}, {null, "1.0.0", null}, {null, "1.0.1", "1.0.1"}};
		for (String[] c : cases)
		{
			// Deleted each round so a case with no saved list starts without a file.
			saved.delete();
			if (c[0] != null) new FileOutputStream(saved).write(("{\"ConfigVersion\":\"" + c[0] + "\"}").getBytes());
			JsonManager.ServerUpdate update = new JsonManager.ServerUpdate(main);
			update.setUpdateListener(main);
			// Calls onPostExecute directly on the test thread with the reply text, skipping the
			// fetch.
			update.onPostExecute("{\"ConfigVersion\":\"" + c[1] + "\"}");
			// readFile of a missing file is expected to give an empty string.
			assertEquals(c[0] + " then " + c[1], c[2] == null ? "" : "{\"ConfigVersion\":\"" + c[2] + "\"}", JsonManager.ServerUpdate.readFile(saved));
		}
	}

	@Test
	public void noticeShowsAttentionByAppNameOrPackage() throws Exception
	{
		Main main = Host.launch();
		for (String notice : new String[]{"notice-name", "notice-package"})
		{
			// A new AppRemote each round, since an AsyncTask can run only once.
			AppRemote remote = new AppRemote(main);
			remote.setListener(main.new RemoteFinishListener());
			// The https address is routed to the local panel, which answers from its raw file of
			// that name.
			remote.execute("https://pastebin.com/raw/" + notice);
			// settle finishes the fetch and runs the listener on the main looper, which shows the
			// dialog.
			Host.settle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			String shown = Host.screen(dialog.getWindow().getDecorView());
			assertTrue(shown, dialog.isShowing() && shown.contains("Attention") && shown.contains(notice.endsWith("name") ? "Please update" : "has ended"));
			// Dismissed so no dialog stays showing into the next round.
			dialog.dismiss();
		}
	}

	@Test
	public void connectSavesTheAccountAndStartsTheEngine() throws Exception
	{
		noNetwork();
		// Marks VPN consent as already given, so the click goes straight to the engine's entry
		// activity and asks for no permission.
		ShadowVpnService.setPrepareResult(null);
		// A password with a symbol and a space, which must be saved exactly as typed.
		Main main = connect("bob", "p@ss word");
		assertEquals("bob", prefs.getString("username", null));
		assertEquals("p@ss word", prefs.getString("password", null));
		assertTrue(prefs.getString("server", "").matches("vpn[12].example.net"));
		// Nothing was delivered, so the engine's entry activity is still queued and can be read
		// here.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(GrantPermissionsActivity.class.getName(), started.getComponent().getClassName());
		// The UUID extra must name a profile that Main created in ProfileManager.
		assertNotNull(ProfileManager.get(started.getStringExtra("app.galdatec.vpn.UUID")));
	}

	@Test
	public void emptyFieldsToastAndStartNothing() throws Exception
	{
		String[][] cases = {{"", "secret", "Username is empty!"}, {"alice", "", "Password is empty"}};
		for (String[] c : cases)
		{
			// Each round launches its own Main, so one case's fields and clicks don't carry into
			// the next.
			Main main = connect(c[0], c[1]);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			assertTrue(main.findViewById(R.id.username).isEnabled());
			assertEquals(View.VISIBLE, main.findViewById(R.id.connect).getVisibility());
			// The click started no activity.
			assertNull(shadowOf(main).getNextStartedActivity());
		}
	}

	@Test
	public void connectedEngineTurnsTheStatusGreenAndShowsTheExpiry() throws Exception
	{
		Main main = connect("alice", "secret");
		// deliver grants consent, starts the engine and settles, so the engine has reached
		// Connected and its update has reached Main.
		Host.deliver(main);
		TextView status = main.findViewById(R.id.status);
		assertEquals("Connected", status.getText().toString());
		assertEquals(Color.GREEN, status.getCurrentTextColor());
		// 5 is Connected in the engine stub's state list.
		assertEquals(5, Host.engine.get().getConnectionState());
		// The expiry is both shown and saved, taken from the panel's reply for this account.
		assertEquals("2027-01-31", text(main, R.id.expire_date));
		assertEquals("2027-01-31", prefs.getString("expire_date", null));
		// The account fields are locked while connected.
		assertFalse(main.findViewById(R.id.username).isEnabled());
	}

	@Test
	public void unknownUserIsDisconnected() throws Exception
	{
		Main main = connect("mallory", "secret");
		Host.deliver(main);
		// 6 is Disconnected in the engine stub's state list.
		assertEquals(6, Host.engine.get().getConnectionState());
		assertEquals("Disconnected", text(main, R.id.status));
		assertTrue(main.findViewById(R.id.username).isEnabled());
	}

	@Test
	public void disconnectStopsTheEngine() throws Exception
	{
		Main main = connect("alice", "secret");
		Host.deliver(main);
		// No settle is needed after this click: the stub's stopVPN notifies its connectors at
		// once.
		main.findViewById(R.id.disconnect).performClick();
		TextView status = main.findViewById(R.id.status);
		assertEquals("Disconnected", status.getText().toString());
		assertEquals(Color.RED, status.getCurrentTextColor());
		assertTrue(main.findViewById(R.id.username).isEnabled());
		assertEquals(View.VISIBLE, main.findViewById(R.id.connect).getVisibility());
	}

	@Test
	public void aboutOpensItsDialog() throws Exception
	{
		Main main = Host.launch();
		// Clicks the options-menu item through Main's own menu handling.
		shadowOf(main).clickMenuItem(R.id.menu_about);
		String shown = Host.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(shown, shown.contains("About") && shown.contains("Connects your account"));
	}

	@Test
	public void crashOpensTheExceptionScreen() throws Exception
	{
		Main main = Host.launch();
		// Calls the installed handler directly on the test thread; the test goes on afterwards, so
		// killProcess does not end the JVM under Robolectric.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		Intent started = shadowOf(main).getNextStartedActivity();
		// Replays the intent the handler started in order to build the crash screen.
		ExceptionActivity screen = Robolectric.buildActivity(ExceptionActivity.class, started).setup().get();
		String shown = Host.screen(screen.getWindow().getDecorView());
		// The trace names this test class because the exception was created here.
		assertTrue(shown, shown.contains("IllegalStateException: boom") && shown.contains("MainTest"));
	}

	@Test
	public void networkChoiceStoresTheCheckedIndex() throws Exception
	{
		Main main = Host.launch();
		RadioGroup network = main.findViewById(R.id.network);
		// Checks the second option; the listener is expected to store its position, not its view
		// id.
		network.check(network.getChildAt(1).getId());
		// -1 is the default, so it would show that nothing was stored.
		assertEquals(1, prefs.getInt("network", -1));
	}
}
