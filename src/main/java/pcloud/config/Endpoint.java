/*
 * Serializable holder for a host and a port, both kept as strings and defaulting to the loopback
 * address and port 80. Its connect, disconnect, timeout and error callbacks are final and have
 * empty bodies.
 */
package pcloud.config;

import java.io.Serializable;

public final class Endpoint implements Serializable {
	private String	host = "127.0.0.1";
	private String	port = "80";
	
	public final void setHost(String host) {
		this.host = host;
		return;
	}
	
	public final String getHost() {
		return host;
	}
	
	public final void setPort(String port) {
		this.port = port;
		return;
	}
	
	public final String getPort() {
		return port;
	}
	
	public final void onConnect(String msg) {
	}
	
	public final void onDisconnect(String msg) {
	}
	
	public final void onTimeout(String msg) {
	}

	public final void onError(String msg) {
	}
	
}
