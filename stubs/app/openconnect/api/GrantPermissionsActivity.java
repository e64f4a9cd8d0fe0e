/*
 * Stand-in for the VPN engine's entry activity: starts OpenVpnService for the
 * profile whose UUID it is given, then finishes.
 */
package app.openconnect.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.ProfileManager;

public class GrantPermissionsActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String uuid = getIntent().getStringExtra(getPackageName() + ".UUID");
		if (ProfileManager.get(uuid) != null)
		{
			startService(new Intent(this, OpenVpnService.class).putExtra(OpenVpnService.EXTRA_UUID, uuid));
		}
		finish();
	}
}
