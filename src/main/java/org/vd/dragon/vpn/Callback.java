/*
 * Status codes and listener methods through which connection state changes and ping round-trip
 * results reach the application.
 */
package org.vd.dragon.vpn;

public interface Callback {
	public static final int K_IDLE = 0;
	public static final int K_Connecting = 1;
	public static final int K_Connected = 2;
	public static final int K_Disconnected = 3;
	
	public void connectionStatusDidChange(int status);
	public void onPingResponse(int rtt, String uri);
}
