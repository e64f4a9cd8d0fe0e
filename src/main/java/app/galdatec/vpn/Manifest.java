/*
 * Holds one permission name string constant for the remote API declaration.
 */
package app.galdatec.vpn;

public final class Manifest {
  public static final class permission {
    public static final String REMOTE_API = "app.openconnect.REMOTE_API";
  }
}
