/*
 * Stand-in for the hook an on-device IDE injects to mirror the app's log to
 * itself. No such IDE runs here, so onContext does nothing.
 */
package adrt;

import android.content.Context;

public class ADRTLogCatReader
{
	public static void onContext(Context context, String idePackage)
	{
	}
}
