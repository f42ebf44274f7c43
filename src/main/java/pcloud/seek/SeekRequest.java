/*
 * Carries one seek: a position in seconds, the server socket whose local port is sent as the
 * receiver port, the Signal the handler raises when the request is finished, and a timestamp that
 * SeekRequestHandler uses to keep only the newest request.
 */
package pcloud.seek;

import java.net.ServerSocket;

import pcloud.media.util.Signal;

public final class SeekRequest {

	private int seekPosition;
	private ServerSocket serverSocket = null;
	private Signal signal = null;
	private long timestamp = 0;
	/**
	 * SeekRequestHandler writes this before raising the signal. It is true after a successful
	 * seek, and false after a failed seek or when a newer request displaced this one.
	 */
	private boolean ignored = false;
	
	public SeekRequest(int pos, ServerSocket server, Signal signal, long timestamp) {
		this.seekPosition = pos;
		this.serverSocket = server;
		this.signal = signal;
		this.timestamp = timestamp;
		return;
	}

	public final int getSeekPosition() {
		return seekPosition;
	}

	public final ServerSocket getServerSocket() {
		return serverSocket;
	}

	public final Signal getSignal() {
		return signal;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final void setIgnored(boolean ignored) {
		this.ignored = ignored;
	}

	public final boolean isIgnored() {
		return ignored;
	}
	
	
	
}
