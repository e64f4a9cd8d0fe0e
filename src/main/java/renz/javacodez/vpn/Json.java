/*
 * Thin reader over a panel reply. getMessage and getExpireDate throw JSONException when their key
 * is absent, which has lets a caller test first.
 */
package renz.javacodez.vpn;

import org.json.JSONException;
import org.json.JSONObject;

public class Json
{
	private final JSONObject json;

	public Json(JSONObject json)
	{
		this.json = json;
	}

	public boolean has(String name)
	{
		return json.has(name);
	}

	public String getMessage() throws JSONException
	{
		return json.getString("message");
	}

	public String getExpireDate() throws JSONException
	{
		return json.getString("expire_date");
	}
}
