/*
 * Static helpers: one reads a whole asset file into a string as UTF-8, the other reports whether
 * the device has a connected active network.
 */
package renz.javacodez.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class Utils
{
	public static String readAsset(Context context, String name) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		InputStream in = context.getAssets().open(name);
		Reader reader = new InputStreamReader(in, "UTF-8");
		char [] buffer = new char[2048];
		int len;
		// read returns -1 at the end of the stream, which ends the loop.
		while ((len = reader.read(buffer)) > 0)
		{
			sb.append(buffer, 0, len);
		}
		in.close();
		return sb.toString();
	}

	public static boolean isNetworkConnected(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, and that counts as not connected.
		return info != null && info.isConnected();
	}
}
