/*
 * Stand-in for the VPN engine's client side: binds to OpenVpnService and calls
 * onUpdate once bound and on each state change, until unbind.
 */
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class VPNConnector
{
	public OpenVpnService service;
	private final Context context;
	private final ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			service = ((OpenVpnService.LocalBinder) binder).getService();
			service.addConnector(VPNConnector.this);
		}

		public void onServiceDisconnected(ComponentName name)
		{
			service = null;
		}
	};

	public VPNConnector(Context context, boolean autobind)
	{
		this.context = context;
		if (autobind)
		{
			context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
		}
	}

	public void unbind()
	{
		if (service != null)
		{
			service.removeConnector(this);
		}
		context.unbindService(connection);
		service = null;
	}

	public abstract void onUpdate(OpenVpnService service);
}
