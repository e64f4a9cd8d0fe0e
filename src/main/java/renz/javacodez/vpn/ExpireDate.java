package renz.javacodez.vpn;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Downloads a JSON account record from a caller-set URL and turns it into one of three listener
 * callbacks: an expiry date, an authentication failure, or an error. A download failure is encoded
 * as a string starting with "error", so onPostExecute can tell it apart from a real body. setUrl
 * and setExpireDateListener must be called before start, since both are used without null checks.
 */
public class ExpireDate extends AsyncTask<String, String, String>
{
	private ExpireDateListener listener;
	private String urlString;
	public interface ExpireDateListener
	{
		void onExpireDate(String expire_date);
		void onError(String msg);
		void onAuthFailed(String msg);
	}
	
	public void setUrl(String url)
	{
		urlString = url;
	}
	
	public void setExpireDateListener(ExpireDateListener listener)
	{
		this.listener = listener;
	}
	
	public void start()
	{
		execute(urlString);
	}
	
	@Override
	protected String doInBackground(final String[] params)
	{
		try
		{
			StringBuilder response = new StringBuilder();
			final URL url = new URL(params[0]);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.connect();
			// Reading goes through url.openStream, which opens its own connection, so the
			// 10-second timeout set above applies to conn alone.
			InputStream is = url.openStream();
			Reader reader = new BufferedReader(new InputStreamReader(is));
			char []buffer = new char[4096];
			while(true)
			{
				int len = reader.read(buffer, 0, buffer.length);
				if (len <= 0) break;
				response.append(buffer, 0, len);
			}
			is.close();
			return response.toString();
		}
		catch (Exception e){
			return "error" + e.getMessage();
		}
	}
	
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
	}
	
	protected void onPostExecute(String response){
		super.onPostExecute(response);
		if (response != null)
		{
			if (response.startsWith("error"))
			{
				listener.onError(response);
			}
			else
			{
				try
				{
					JSONObject json = new JSONObject(response);
					Json model = new Json(json);
					// A body that has a "message" key without the not-found text triggers no
					// callback at all.
					if (model.has("message"))
					{
						//let's check if the error message contains the "username does not exists"
						if (model.getMessage()
							.contains("username does not exist"))
						{
							listener.onAuthFailed(model.getMessage());
						}
					}
					else
					{
						listener.onExpireDate(model.getExpireDate());
					}
				}
				catch (Exception e)
				{
					listener.onError("Error while fitching expire date");
				}
			}
		}
	}
}
