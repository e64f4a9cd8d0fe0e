/*
 * Keeps the saved account, chosen server, network index and expiry date in the app's default
 * shared preferences. Each getConfig call builds a new wrapper over that one store, so a value set
 * through one wrapper is read back by any other. Writes use apply, which changes memory at once
 * and saves to disk later.
 */
package renz.javacodez.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Config
{
	private final SharedPreferences prefs;

	private Config(Context context)
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static Config getConfig(Context context)
	{
		return new Config(context);
	}

	public String getUsername()
	{
		// A key that was never saved reads as an empty string, never null.
		return prefs.getString("username", "");
	}

	public String getPassword()
	{
		return prefs.getString("password", "");
	}

	public void setUsername(String username)
	{
		prefs.edit().putString("username", username).apply();
	}

	public void setPassword(String password)
	{
		prefs.edit().putString("password", password).apply();
	}

	public void setServer(String server)
	{
		prefs.edit().putString("server", server).apply();
	}

	public void setNetworkIndex(int index)
	{
		prefs.edit().putInt("network", index).apply();
	}

	public void setExpireDate(String date)
	{
		prefs.edit().putString("expire_date", date).apply();
	}
}
