/*
 * Stand-in for the VPN engine's profile (app.openconnect, outside code that
 * needs a device's VPN tunnel): a UUID and the host it was made for.
 */
package app.openconnect;

import java.util.UUID;

public class VpnProfile
{
	private final UUID uuid = UUID.randomUUID();
	private final String host;

	public VpnProfile(String host)
	{
		this.host = host;
	}

	public UUID getUUID()
	{
		return uuid;
	}
}
