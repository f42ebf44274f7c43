package pcloud.media.message;

public final class SeekRequestMessage {
	private int positionMs = 0;
	private int receiverPort = 0;
	
	public final void setPositionMs(int positionMs) {
		this.positionMs = positionMs;
	}
	
	public final void setReceiverPort(int receiverPort) {
		this.receiverPort = receiverPort;
	}
	
	// request line as the transcoder reads it, then an empty line
	public final byte[] toBytes() {
		// The position is in milliseconds: the handler test expects a 12 second seek to be sent as
		// 12000.
		return ("GET /seek?position=" + positionMs + "&port=" + receiverPort + " HTTP/1.1\r\n\r\n").getBytes();
	}
}
