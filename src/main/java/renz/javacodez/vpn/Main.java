/*
 * Login screen of the VPN client. It collects a username and password, asks the system for VPN
 * permission, and picks a random server from the stored or bundled list. It then saves the
 * credentials and server into Config and hands off to the OpenConnect permission activity. A
 * VPNConnector bound in onResume passes service state changes to update_state, which toggles the
 * connect and disconnect buttons and fetches the account expiry date on first reaching the
 * connected state. On creation the screen also starts a server-list update check and a remote
 * notice check, which can show a blocking dialog that ends the process.
 */
package renz.javacodez.vpn;

import adrt.ADRTLogCatReader;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.R;

import app.openconnect.VpnProfile;
import app.openconnect.core.OpenVpnService;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main
extends BaseActivity 
implements Button.OnClickListener, 
AdapterView.OnItemSelectedListener,
ExpireDate.ExpireDateListener,
JsonManager.ServerUpdate.OnUpdateListener,
RadioGroup.OnCheckedChangeListener
{
	private EditText username_edit;
	private MaterialEditText password_edit;
	private Button connect;
	private Button disconnect;
	private VPNConnector mConn;
	private TextView status;
	private TextView mExpireDate;
	private Button [] mButtons;
	private VpnProfile vp;
	/**
	 * Template for the expiry lookup; the two %s slots receive the URL-encoded username and
	 * password, in that order.
	 */
	private String API =
	"https://vpnpanel.example/api/expiry.php?user=%s&pass=%s";
	private ArrayList<Json> listJson;
	private ArrayList<VpnProfile> listProfile = new ArrayList<VpnProfile>();
	private boolean isConnected = false;
	private Config config;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// From here on, uncaught exceptions on threads without their own handler go to
		// ExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		config = Config.getConfig(this);
		username_edit = (EditText) findViewById(R.id.username);
		password_edit = (MaterialEditText) findViewById(R.id.password);
		status = (TextView) findViewById(R.id.status);
		connect = (Button) findViewById(R.id.connect);
		disconnect = (Button) findViewById(R.id.disconnect);
		mExpireDate = (TextView) findViewById(R.id.expire_date);
		// A single profile is created once here. startVPN passes only its UUID, while the server
		// chosen on each connect travels through Config.
		this.vp = ProfileManager.create("127.0.0.1");
		//Load the saved username and password
		username_edit.setText(config.getUsername());
		password_edit.setText(config.getPassword());
		connect.setOnClickListener(this);
		disconnect.setOnClickListener(this);
		((RadioGroup) findViewById(R.id.network)).setOnCheckedChangeListener(this);
		checkUpdate();
		AppRemote remote = new AppRemote(this);
		remote.setListener(new RemoteFinishListener());
		try
		{
			remote.start();
		}
		catch (Exception e){}
		mButtons = new Button[]{connect, disconnect};
	}
	
	/**
	 * Positive button of the remote notice dialog; pressing it terminates the whole app process,
	 * not just this activity.
	 */
	class DialogOkListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which){
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
			finish();
		}
	}
	
	class RemoteFinishListener implements AppRemote.OnFinishListener
	{
		@Override
		public void onFinish(boolean success, String message){
			// Only a true flag shows the notice; with false the message is dropped.
			if (success){
				showDialog(message);
			}
		}
	}
	
	protected void showDialog(String msg){
		new AlertDialog.Builder(this)
			.setTitle("Attention")
			.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton("Ok", new DialogOkListener())
			.show();
	}
	
	@Override
	public void onCheckedChanged(RadioGroup rg, int id)
	{
		// Stores the position of the checked button among the group's children rather than its
		// view id, so reordering the radio buttons in the layout changes the saved index.
		config.setNetworkIndex(rg.indexOfChild(rg.findViewById(id)));
	}

	/**
	 * Prefers the downloaded servers.json in the files directory and falls back to the bundled
	 * servers.js asset. The asset is read on every call, even when the file exists.
	 */
	private JSONObject getJson() throws Exception{
		String json_asset = Utils.readAsset(this, "servers.js");
		JSONObject json;
		File file = new File(getFilesDir(), "servers.json");
		if (file.exists()){
			json = new JSONObject(JsonManager.ServerUpdate.readFile(file));
		} else{
			json = new JSONObject(json_asset);
		}
		return json;
	}
	
	private void showToast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onClick(View view)
	{
		switch (view.getId()) {
			case R.id.connect:
			final String username = username_edit.getText().toString();
			final String password = password_edit.getText().toString();
			if (username.isEmpty()){
				showToast("Username is empty!");
			}
			else if(password.isEmpty()){
				showToast("Password is empty");
			}
			else{
				// prepareVPN may finish at once when permission was granted earlier. The expiry
				// lookup starts as a separate background task right after it, without waiting for
				// the connection.
				prepareVPN();
				showExpireDate();
				enabledWidget(false);
			}
			break;
			case R.id.disconnect:
			disconnectVPN();
			enabledWidget(true);
			break;
		}
	}

	private void showExpireDate()
	{
		String username = username_edit.getText().toString();
		ExpireDate ed = new ExpireDate();
		ed.setUrl(String.format(API, encode(username), encode(password_edit.getText().toString())));
		ed.setExpireDateListener(this);
		try{
			ed.start();
		}catch(Exception e){}
	}

	/**
	 * UnsupportedEncodingException is a checked exception, so the catch is required. Falling back
	 * to the raw value still yields a URL string.
	 */
	private String encode(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}

	@Override
	public void onExpireDate(String date)
	{
		config.setExpireDate(date);
		mExpireDate.setText(date);
	}

	/**
	 * Expects year-month-day with optional spaces; Calendar months are zero-based, hence the minus
	 * one. The expiry keeps the current time of day, so the whole-day quotient is truncated before
	 * one is added: an expiry 36 hours ahead gives 1 + 1 = 2 days left.
	 */
	private String getDaysLeft(String expire_date)
	{
		expire_date = expire_date.replace(" ", "");
		String [] date = expire_date.split("-");
		Calendar calendar = Calendar.getInstance();
		calendar.set(
			Integer.valueOf(date[0]),
			Integer.valueOf(date[1]) - 1,
			Integer.valueOf(date[2]));
		long now = Calendar.getInstance().getTimeInMillis();
		long expire = calendar.getTimeInMillis() - now;
		long remaining = expire / (1000 * 3600 * 24) + 1;
		return String.format("%s Days Left", remaining);
	}

	@Override
	public void onAuthFailed(String msg)
	{
		enabledWidget(true);
		disconnectVPN();
	}

	@Override
	public void onError(String msg)
	{
		showExpireDate();
	}
	
	private void prepareVPN() {
		// prepare returns an intent while the user still has to grant VPN permission. Null means
		// permission is already granted, so the result handler is called directly with request
		// code 1.
		Intent i = VpnService.prepare(this);
		if (i != null) {
			startActivityForResult(i, 1);
		} else {
			onActivityResult(1, RESULT_OK, null);
		}
	}
	
	private void disconnectVPN() {
		isConnected = false;
		// mConn is created in onResume, so this depends on the connector having bound to the
		// service by the time the user disconnects.
		mConn.service.stopVPN();
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		switch (parent.getId()){

		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent){
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			// Only request code 1 together with RESULT_OK leads to startVpn.
			case 1:	if (resultCode != RESULT_OK) break;
			try
			{
				startVpn();
			}
			catch (Exception e){
				showToast("Start VPN Error: " + e.getMessage());
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	class ConnectorListener extends VPNConnector
	{
		public ConnectorListener(Context context, boolean autobind ){
			super(context, autobind);
		}
		@Override
		public void onUpdate(OpenVpnService service)
		{
			// Each service update first hands this activity to the service for its dialogs, then
			// refreshes the UI.
			service.startActiveDialog(Main.this);
			update_state(service);
		}
	}

	private void startVpn() throws Exception
	{
		String username = username_edit.getText().toString();
		String password = password_edit.getText().toString();
		if (username.isEmpty())
		{
			showToast("Username is empty!");
		}
		else if (password.isEmpty())
		{
			showToast("Password is empty!");
		}
		else
		{
			JSONObject json = getJson();
			JSONArray servers = json.getJSONArray("Servers");
			Random rand = new Random();
			// Picks one server uniformly at random on each connect. An empty Servers array makes
			// nextInt throw, which onActivityResult reports in a toast.
			int index = rand.nextInt(servers.length());
			JSONObject server = servers.getJSONObject(index);
			config.setUsername(username);
			config.setPassword(password);
			config.setServer(server.getString("Server"));
			startVPN(vp);
		}
	}

	private void startVPN(VpnProfile vpn)
	{
		Class<?> clz;
		try
		{
			clz = Class.forName("app.openconnect.api.GrantPermissionsActivity");
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
		Intent intent = new Intent(this, clz);
		// Carries the profile UUID under a key built from this app's package name plus ".UUID".
		intent.putExtra(getPackageName() + ".UUID", vpn.getUUID().toString());
		intent.setAction(Intent.ACTION_MAIN);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main_menu, menu);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case R.id.menu_about:
			showAboutDialog();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void checkUpdate()
	{
		JsonManager.ServerUpdate su = new JsonManager.ServerUpdate(this);
		su.setURL("https://pastebin.com/raw/7NhA9DB0");
		su.setUpdateListener(this);
		if (Utils.isNetworkConnected(this))
		{
			su.start();
		}
	}
	
	@Override
	public void onNoUpdateAvailable(String msg)
	{
	}

	@Override
	public void onShowUpdate(String msg)
	{
		showToast("Server Update Success");
	}
	
	private void showAboutDialog(){
		LayoutInflater inf = LayoutInflater.from(this);
		View v = inf.inflate(R.layout.about_app, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("About");
		alert.setView(v);
		alert.setPositiveButton("Ok" , null);
		alert.show();
	}
	
	private void showLog(){
		final Class<?> clz;
		try
		{
			clz = Class.forName("renz.javacodez.vpn.LogActivity");
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
		final Intent intent = new Intent(this, clz);
		startActivity(intent);
	}

	@Override
	protected void onResume()
	{
		// Rebinding on each resume replaces any earlier connector, so only one connector reports
		// updates to this activity.
		if (mConn != null) mConn.unbind();
		mConn = new ConnectorListener(this, true);
		super.onResume();
	}
	
	private void update_state(final OpenVpnService service)
	{
		synchronized (this) {
			final int connectionState = service.getConnectionState();
			status.setText(service.getConnectionStateName());
			// States 1 to 4 lock the form and show red text, 5 locks it, and 6 unlocks it and
			// shows red. Any other value leaves the widgets unchanged.
			switch (connectionState) {
				case 1:
				case 2:
				case 3:
				case 4:
				enabledWidget(false);
				status.setTextColor(Color.RED);
				break;
				case 5:
				enabledWidget(false);
				break;
				case 6:
				status.setTextColor(Color.RED);
				enabledWidget(true);
				break;
			}
			// isConnected makes the green colour and the expiry lookup happen once per connection.
			// disconnectVPN clears it, so the next connection repeats them.
			if (connectionState == 5)
			{
				if (!isConnected)
				{
					isConnected = true;
					status.setTextColor(Color.GREEN);
					showExpireDate();
				}
			}
		}

	}
	/**
	 * false means connected or connecting: the credentials are locked and only the disconnect
	 * button is shown; true reverses both.
	 */
	private void enabledWidget(boolean enabled)
	{
		username_edit.setEnabled(enabled);
		password_edit.setEnabled(enabled);
		if (enabled){
			connect.setVisibility(View.VISIBLE);
			disconnect.setVisibility(View.GONE);
		}
		else
		{
			connect.setVisibility(View.GONE);
			disconnect.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			// mConn is null if onResume never ran, so unbind can throw; the exception is ignored
			// so that destruction still completes.
			mConn.unbind();
		}
		catch (Exception e)
		{}
		super.onDestroy();
	}
	
}
