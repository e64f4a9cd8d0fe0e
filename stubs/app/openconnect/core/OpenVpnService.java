/*
 * Stand-in for the VPN engine's service. It opens no tunnel: started for a
 * profile it goes from connecting to connected, stopVPN disconnects, and each
 * change reaches every bound VPNConnector on the main thread.
 */
package app.openconnect.core;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class OpenVpnService extends VpnService
{
	public static final String EXTRA_UUID = "app.openconnect.UUID";
	private static final String[] STATE_NAMES = {"", "Connecting", "Authenticating", "Authenticated", "Configuring", "Connected", "Disconnected"};

	public class LocalBinder extends Binder
	{
		public OpenVpnService getService()
		{
			return OpenVpnService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private final List<VPNConnector> connectors = new ArrayList<VPNConnector>();
	private int state = 6;

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ProfileManager.get(intent.getStringExtra(EXTRA_UUID)) != null)
		{
			setState(1);
			// Unlike the real engine, which reaches Connected through authenticating and
			// configuring steps against a server, this stub moves from 1 to 5 on the next
			// main-looper turn, and only if stopVPN has not run first.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run()
				{
					if (state == 1) setState(5);
				}
			});
		}
		return START_NOT_STICKY;
	}

	void addConnector(VPNConnector connector)
	{
		connectors.add(connector);
		connector.onUpdate(this);
	}

	void removeConnector(VPNConnector connector)
	{
		connectors.remove(connector);
	}

	private void setState(int newState)
	{
		state = newState;
		for (VPNConnector connector : new ArrayList<VPNConnector>(connectors))
		{
			connector.onUpdate(this);
		}
	}

	public int getConnectionState()
	{
		return state;
	}

	public String getConnectionStateName()
	{
		return STATE_NAMES[state];
	}

	public void stopVPN()
	{
		setState(6);
	}

	public void startActiveDialog(Activity activity)
	{
	}
}
