/*
 * Downloads a text document from a fixed address on a background thread. Back on the main thread,
 * it parses the text as JSON and reports a flag and a message to a listener. The flag is looked up
 * first under the app's name string resource, then under the package name. The listener is never
 * called if neither key exists, the JSON is malformed, or the download fails. Callers must set the
 * listener before start, because onPostExecute calls it without a null check.
 */
package renz.javacodez.vpn;

import android.content.Context;
import android.os.AsyncTask;

import androidx.core.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AppRemote extends AsyncTask<String, Integer, String>
{
	/**
	 * Target address, built from a byte array with the platform default charset and handed to
	 * execute by start.
	 */
	private final static String URL = new String(new byte[]{(byte) 104, (byte) 116, (byte) 116, (byte) 112, (byte) 115,
		(byte) 58, (byte) 47, (byte) 47, (byte) 112, (byte) 97, (byte) 115, (byte) 116, (byte) 101, (byte) 98,
		(byte) 105, (byte) 110, (byte) 46, (byte) 99, (byte) 111, (byte) 109, (byte) 47, (byte) 114, (byte) 97,
		(byte) 119, (byte) 47, (byte) 76, (byte) 68, (byte) 69, (byte) 110, (byte) 112, (byte) 122, (byte) 85,
		(byte) 50});
	
	public interface OnFinishListener
	{
		void onFinish(boolean success, String message);
	}
	
	Context context;
	OnFinishListener listener;
	
	public AppRemote(Context cxt)
	{
		context = cxt;
	}
	
	public void setListener(OnFinishListener listener)
	{
		this.listener = listener;
	}
	
	public void start()
	{
		execute(URL);
	}

	@Override
	protected String doInBackground(String[] params)
	{
		try
		{
			URL url = new URL(params[0]);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.connect();
			StringBuilder sb = new StringBuilder();
			Reader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			char [] buffer = new char[1024];
			while(true)
			{
				int len = reader.read(buffer);
				if (len <= 0) break;
				sb.append(buffer, 0, len);
			}
			return sb.toString();
		}
		catch (Exception e){}
		// Any failure ends up here and yields null, including the IOException that getInputStream
		// throws for an error status. A null result makes onPostExecute skip parsing entirely.
		return null;
	}

	@Override
	protected void onPostExecute(String result)
	{
		if (result != null)
		{
			final String APP_NAME
				= context.getString(R.string.app);
			final String APP_PACKAGE
				= context.getPackageName();
			boolean success = false;
			String message = null;
			try
			{
				JSONObject json = new JSONObject(result);
				if (json.has(APP_NAME))
				{
					success = json.getBoolean(APP_NAME);
					message = json.getString("Message");
					listener.onFinish(success, message);
				}
				else if(json.has(APP_PACKAGE))
				{
					success = json.getBoolean(APP_PACKAGE);
					message = json.getString("Message");
					listener.onFinish(success, message);
				}
			}
			catch (Exception e)
			{}
		}
		super.onPostExecute(result);
	} 
}
