/*
 * Holds one received segment: start time, duration in seconds, file path and the playlist uri it
 * answers. Only the path can change after construction, and TsReceiverTest shows it pointing into
 * the output folder after concatenation.
 */
package pcloud.media.segment;

import java.io.Serializable;

public final class TsSegment implements Serializable {
	private int		startTime	= 0;
	private int		duration	= 0;
	private String	path		= "";
	private String	uri			= "";
	
	public TsSegment(int startTime, int duration, String path, String uri) {
		this.startTime = startTime;
		this.duration = duration;
		this.path = path;
		this.uri = uri;
	}
	
	public final int getDuration() {
		return duration;
	}
	
	public final String getPath() {
		return path;
	}
	
	public final void setPath(String path) {
		this.path = path;
	}
	
	public final String getUri() {
		return uri;
	}
}
