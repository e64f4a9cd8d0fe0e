/*
 * Keeps a local copy of the server list in step with a remote JSON document. ServerUpdate
 * downloads the document in the background. It then compares the document's ConfigVersion with the
 * one in servers.json under the app files directory, treating a missing file as version 1.0.0.
 * When the remote version is higher, the raw download overwrites the file and onShowUpdate
 * receives the remote version; otherwise onNoUpdateAvailable receives the local one. Main also
 * uses readFile to load the stored list.
 */
package renz.javacodez.vpn;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class JsonManager
{
	public static class ServerUpdate extends AsyncTask<String, Integer, String>
	{
		public interface OnUpdateListener
		{
			void onShowUpdate(String update);
			void onNoUpdateAvailable(String msg);
		}
		
		private String url;
		private Context context;
		private OnUpdateListener listener;
		
		public ServerUpdate(Context cxt)
		{
			context = cxt;
		}
		
		public void setURL(String url)
		{
			this.url = url;
		}
		
		public void setUpdateListener(OnUpdateListener listener)
		{
			this.listener =  listener;
		}
		
		/**
		 * execute throws if this task has already run, so each ServerUpdate instance can start
		 * only once; that exception is swallowed here.
		 */
		public void start()
		{
			try
			{
				execute(url);
			}
			catch (Exception e)
			{
			}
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
				char [] buffer = new char[1024];
				Reader reader = 
					new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				while(true)
				{
					int len = reader.read(buffer);
					if (len <= 0) break;
					sb.append(buffer, 0, len);
				}
				return sb.toString();
			}
			catch (Exception e)
			{
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			// A null result from a failed download makes the JSONObject constructor throw, so
			// nothing is written and no callback fires.
			try
			{
				File f = new File(context.getFilesDir(), "servers.json");
				JSONObject json = new JSONObject(result);
				final String remoteVersion = json.getString("ConfigVersion");
				String localVersion = "1.0.0";
				if (f.exists())
				{
					json = new JSONObject(readFile(f));
					localVersion = json.getString("ConfigVersion");
				}
				boolean isNewVersion = versionCompare(remoteVersion, localVersion);
				if (isNewVersion)
				{
					OutputStream out = new FileOutputStream(f);
					out.write(result.getBytes());
					out.flush();
					out.close();
					listener.onShowUpdate(remoteVersion);
				}
				else
				{
					listener.onNoUpdateAvailable(localVersion);
				}
			}
			catch (Exception e)
			{}
			super.onPostExecute(result);
		}

		public static String readFile(File file)
		{
			StringBuilder sb = new StringBuilder();
			try
			{
				Reader in = 
					new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				char [] buffer = new char[2048];
				while (true)
				{
					int len = in.read(buffer);
					if (len <= 0) break;
					sb.append(buffer, 0, len);
				}
				in.close();
			}
			catch (Exception e)
			{}
			return sb.toString();
		}
		
		/**
		 * Returns true only when a is strictly newer than b, comparing dot-separated numeric parts
		 * from the left. For example, a=1.0.2 against b=1.0.1 stops at index 2, where 2>1 gives
		 * true. a=1.0.1 against b=1.0 shares a prefix and a has more parts, so it also gives true.
		 * Equal strings give false.
		 */
		private boolean versionCompare(String a, String b)
		{
			boolean isNewVersion = false;
			String [] as = a.split("\\.");
			String bs [] = b.split("\\.");
			int i;
			for (i = 0; i < as.length && i < bs.length; i++)
			{
				if (!as[i].equals(bs[i]) ) break;
			}
			if (i < as.length && i < bs.length)
			{
				int diff = Integer.valueOf(as[i]).compareTo(Integer.valueOf(bs[i]));
				diff = Integer.signum(diff);
				isNewVersion = diff > 0;
			}
			else
			{
				int diff = Integer.signum(as.length - bs.length);
				isNewVersion = diff > 0;
			}
			return isNewVersion;
		}
	}
}
