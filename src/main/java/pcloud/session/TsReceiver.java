/*
 * Worker thread that accepts one connection on the given server socket and reads framed TS
 * segments from it. Each frame is an 8-byte header (a total size and a duration, read with
 * CommonUtil.readInt) followed by totalSize - 4 data bytes. Each complete frame is written under
 * sourceDir and registered as a TsSegment paired with the next URI from uriList. getSegmentPath
 * lets other threads look up a segment by id and block until the receiver adds it or stops.
 * runThread dereferences serverSocket and uriList and may block on createdSignal, so these must be
 * set before it starts. concatenate later moves the files to outputDir and starts a
 * TsConcatenator.
 */
package pcloud.session;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import common.util.CommonUtil;
import pcloud.media.manager.SessionManager;
import pcloud.media.segment.TsSegment;
import pcloud.media.util.FileUtil;
import pcloud.media.util.Signal;
import pcloud.media.util.TsConcatenator;
import pcloud.media.util.WorkerThread;

public final class TsReceiver extends WorkerThread implements Serializable {
	
	private String		accountName = "";
	private String		accountToken = "";
	private String		folderPath = "";
	
	/**
	 * Sockets, signals and the pending id are transient and are not serialized with the receiver.
	 */
	private transient ServerSocket			serverSocket		= null;
	private transient Socket				clientSocket		= null;
	private String							outputDir			= "";
	private String							sourceDir			= "";
	private int								tsIndex				= 0;
	/**
	 * Multiplied by tsIndex in runThread to get the first segment's start time.
	 */
	private int								segmentDuration		= 5;
	private int								startTime			= 0;
	/**
	 * TsSegment entries in arrival order. getSegmentPath reads this vector while runThread adds to
	 * it.
	 */
	private Vector 							segments			= new Vector();
	private Vector							uriList				= null;
	private transient Signal				createdSignal		= null;
	/**
	 * Set by getSegmentPath when an id is not yet present. runThread clears it and signals once a
	 * segment whose URI contains it arrives.
	 */
	private transient String				pendingSegmentId	= null;
	
	private transient Signal				segmentSignal		= new Signal();
	
	private transient boolean				transcodeDone		= false;
	private boolean							seekDisabled		= false;
	
	public TsReceiver(String accountName, String accountToken, String folderPath) {
		this.accountName = accountName;
		this.accountToken = accountToken;
		this.folderPath = folderPath;
	}
	
	public final void setServerSocket(ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
	}
	
	// set output directory
	public final void setOutputDir(String outputDir) {
		// Converts '/' to the platform separator and adds a trailing separator so file names can
		// be appended directly. An empty string throws from charAt(-1).
		this.outputDir = outputDir.replace('/', File.separatorChar);
		if (this.outputDir.charAt(this.outputDir.length() - 1) != File.separatorChar)
			this.outputDir += File.separatorChar;
	}
	
	// get output directory
	public final String getOutputDir() {
		return outputDir;
	}
	
	// set source ts file directory
	public final void setSourceDir(String sourceDir) {
		this.sourceDir = sourceDir.replace('/', File.separatorChar);
		if (this.sourceDir.charAt(this.sourceDir.length() - 1) != File.separatorChar)
			this.sourceDir += File.separatorChar;
	}
	
	// get source ts file directory
	public final String getSourceDir() {
		return sourceDir;
	}
	
	public final void setTsIndex(int tsIndex) {
		this.tsIndex = tsIndex;
	}
	
	public final void setSegmentDuration(int segmentDuration) {
		this.segmentDuration = segmentDuration;
	}
	
	public final void setUriList(Vector uriList) {
		this.uriList = uriList;
	}
	
	public final void setCreatedSignal(Signal createdSignal) {
		this.createdSignal = createdSignal;
	}
	
	public final int getStartTime() {
		return startTime;
	}
	
	public final int getLastSegmentDuration() {
		// Returns the duration of the newest segment, or -1 before any segment has arrived.
		int last = segments.size();
		
		if (last == 0) {
			return -1;
		}
		
		return ((TsSegment) segments.get(last - 1)).getDuration();
	}
	
	public final synchronized String getSegmentPath(String id) {
		TsSegment segment = null;
		
		// current segment id
		String	segmentId = null;
		
		// if file is already created, return path
		for (int i=0, lastIndex = segments.size();i<lastIndex;i++) {
			segment = (TsSegment) segments.get(i);
			segmentId = segment.getUri();
			
			// Matching is by substring, so the first segment, oldest first, whose URI contains id
			// wins.
			if (segmentId.indexOf(id) != -1) {
				return segment.getPath();
			}
		}
		
		// The id is recorded before the checks below so that runThread can signal when a matching
		// segment arrives.
		pendingSegmentId = id;
		CommonUtil.log("ts id : [" + id + "] is not created - ts receiver : [" + this + "]");
		
		// seeking is disabled or receiving has ended, do not wait
		if (seekDisabled || !isRunning())
			return null;
		
		// wait for the pending segment
		segmentSignal.await(0L);
		
		// The wake comes from runThread after a matching segment is added, or from stopThread. In
		// the second case no match may exist and null is returned.
		for (int i=segments.size()-1;i>=0;i--) {
			segment = (TsSegment) segments.get(i);
			segmentId = segment.getUri();
			
			if (segmentId.indexOf(id) != -1) {
				CommonUtil.log("ts id : [" + id + "] is created - ts receiver : [" + this + "]");
				return segment.getPath();
			}
		}
		CommonUtil.log("ts id : [" + id + "], return null");
		return null;
	}
	
	@Override
	public final void stopThread() {
		// Closing the server socket ends accept, closing the client socket ends a blocking read,
		// and the signal releases a caller blocked in getSegmentPath. runThread also calls this
		// method when it finishes.
		super.stopThread();
		
		try {
			if (serverSocket != null)
				serverSocket.close();	// ends a wait in accept
			if (clientSocket != null)
				clientSocket.close();
		}
		catch(IOException e) {
			CommonUtil.log(e.toString());
		}
		
		segmentSignal.signal();
	}
	
	@Override
	protected final void runThread() {
		
		InputStream	clientInput		= null;
		
		boolean writeError = false;
		
		CommonUtil.log("start running TS receiver");
		
		int		bytesRead = 0;
		byte[]	messageBuf = new byte[8];
		// The starting buffer size. ensureCapacity grows the buffer up to the current frame's data
		// size.
		byte[]	tsBuffer = new byte[64000];
		int		tsBufferIndex = 0;
		byte[]	buf = new byte[10*1024];
		int		expectingDataSize = -1;		// -1 indicates that the data size is not read
		int		headerBytesRead = 0;		// number of header bytes received
		int		tsDuration = 0;				// duration read from the header
		
		int segmentStart = tsIndex * segmentDuration;

		startTime = segmentStart;
		
		// With tsIndex 3 and a duration of 5, segmentStart is 15 and the prefix is "15__".
		String currentPrefix = Integer.toString(segmentStart) + "__";
		
		try {
			// Only one connection is accepted, and the server socket is closed right after.
			clientSocket = serverSocket.accept();
			serverSocket.close();
			
			// read segments from the accepted connection, no further than the current header or data
			clientInput = clientSocket.getInputStream();
			while (super.isRunning()) {
				// While the header is incomplete, the read asks only for the missing header bytes;
				// after 3 header bytes it asks for 5. Otherwise it asks for the smaller of the
				// buffer size and the remaining data; with 20000 expected and 15000 held, it asks
				// for 5000.
				bytesRead = clientInput.read(buf, 0, headerBytesRead < 8 ? 8 - headerBytesRead : Math.min(buf.length, expectingDataSize - tsBufferIndex));
				
				if (-1 == bytesRead) {	// sending is done
					break;
				}
				
				if (headerBytesRead < 8) {	// read the 8-byte header
					int bytesLeft = 8 - headerBytesRead;
					int bytesToCopy = bytesRead < bytesLeft ? bytesRead : bytesLeft;
					System.arraycopy(buf, 0, messageBuf, headerBytesRead, bytesToCopy);
					
					headerBytesRead += bytesToCopy;
					
					// header is complete
					if (headerBytesRead >= 8) {
						if (headerBytesRead > 8) {
							CommonUtil.log("error check size : " + headerBytesRead);
							break;
						}
						
						// get total size and segment duration
						int	totalSize = CommonUtil.readInt(messageBuf, 0);
						tsDuration = CommonUtil.readInt(messageBuf, 4);
						
						// calculate expecting size
						expectingDataSize = totalSize - 4;
						
						// totalSize counts the 4 duration bytes, so 1004 means 1000 data bytes. A
						// value below 4 ends the loop. A value of exactly 4 makes the next read
						// ask for 0 bytes, which returns 0, and an empty segment is written.
						if (expectingDataSize < 0) {
							CommonUtil.log("error data size : " + totalSize);
							break;
						}
						
						// copy the remainings which are data
						int dataLeft = bytesRead - bytesToCopy;
						if (tsBufferIndex + dataLeft > expectingDataSize) {
							CommonUtil.log("error data size : " + totalSize + ", received : " + (tsBufferIndex + dataLeft));
							break;
						}
						
						// check the size of buffer
						tsBuffer = ensureCapacity(tsBuffer, tsBufferIndex, tsBufferIndex + dataLeft, expectingDataSize);
						System.arraycopy(buf, bytesToCopy, tsBuffer, tsBufferIndex, dataLeft);
						tsBufferIndex += dataLeft;
					}
				}
				// write a .ts file
				else {
					if (tsBufferIndex + bytesRead > expectingDataSize) {
						CommonUtil.log("error data size : " + expectingDataSize + ", received : " + (tsBufferIndex + bytesRead));
						break;
					}
					
					// copy to ts buffer
					tsBuffer = ensureCapacity(tsBuffer, tsBufferIndex, tsBufferIndex + bytesRead, expectingDataSize);
					System.arraycopy(buf, 0, tsBuffer, tsBufferIndex, bytesRead);
					tsBufferIndex += bytesRead;
					
					// The frame is complete only when exactly the announced data size has been
					// buffered.
					if (tsBufferIndex == expectingDataSize) {
						// build the ts file path
						String		tsFileName = CommonUtil.getTsFileName(tsIndex);
						// Every file in one run carries the same prefix, built from the first
						// start time. Only the name part changes with tsIndex.
						String		tsFilePath = sourceDir + currentPrefix + tsFileName;
						
						// write data to disk
						if (!FileUtil.writeFile(tsFilePath, tsBuffer, tsBufferIndex)) {
							CommonUtil.log("Writing [" + tsFilePath + "] error");
							writeError = true;
							break;
						}
						
						// created signal
						if (uriList.size() <= 0) {
							createdSignal.await(0L);
							CommonUtil.log("--------------------- uri is created --------------------------");
						}
						
						// register the received segment
						TsSegment newSegment = new TsSegment(segmentStart, tsDuration, tsFilePath, (String) uriList.get(tsIndex++));
						// tsIndex has already advanced, so it now names the next file and URI.
						// segmentStart accumulates durations, so after a 5-second segment, 15
						// becomes 20.
						segments.add(newSegment);
						segmentStart += tsDuration;
						
						// reset offset
						headerBytesRead = 0;
						// Reset so that the next read starts a new 8-byte header.
						tsBufferIndex = 0;
						
						// check pending segment ID
						if (pendingSegmentId != null) {
							// tsIndex - 1 is the URI just paired with the new segment.
							String uri = (String) uriList.get(tsIndex - 1);
							if (uri.indexOf(pendingSegmentId) != -1) {
								pendingSegmentId = null;
								segmentSignal.signal();
							}
						}
					}
				}
				
			}
		}
		catch (Exception e) {
			// This catch also ends the loop when stopThread closes the client socket during a
			// read.
			CommonUtil.log(e.toString());
		}
		finally {
			try {
				if (clientInput != null)
					clientInput.close();
				if (clientSocket != null)
					clientSocket.close();
			}
			catch (Exception e) {
				CommonUtil.log(e.toString());
			}
		}
		
		// receiving has ended: release a waiting reader
		stopThread();
		
		// The write error is reported only after the sockets are closed and waiters are released.
		if (writeError) {
			SessionManager.getInstance().onWriteError(accountName, accountToken, folderPath);
			CommonUtil.log("check - ts target directory [" + sourceDir + "]");
		}
		
		CommonUtil.log("stop running m3u8 thread");
		return;
	}
	
	// grow the buffer as data arrives, never beyond the announced size
	private static byte[] ensureCapacity(byte[] buffer, int used, int required, int limit) {
		if (required <= buffer.length) {
			return buffer;
		}
		// The buffer doubles, at least to the required size, but never past the limit. With length
		// 64000, required 70000 and limit 200000, the new length is 128000. Doubling is done in
		// long to avoid overflow, and callers have already checked that required does not exceed
		// limit.
		int newLength = (int) Math.min(Math.max((long) buffer.length * 2, required), limit);
		byte[] grown = new byte[newLength];
		System.arraycopy(buffer, 0, grown, 0, used);
		return grown;
	}
	
	public final boolean isTranscodeDone() {
		return transcodeDone;
	}
	
	public final boolean concatenate() {
		// Once the transcode-done flag is set, this method returns true without copying or
		// concatenating.
		if (transcodeDone) {
			return true;
		}
		else {
			CommonUtil.log("transcoding is completed without seeking");
		}
		if (!FileUtil.makeDirs(outputDir)) {		// make directories
			CommonUtil.log("cannot create :[" + outputDir + "] directory");
			CommonUtil.log("stop running m3u8 thread");
			return false;
		}
		if (!FileUtil.copyFiles(sourceDir, outputDir)) {	// copy files
			CommonUtil.log("cannot copy files - src path : [" + sourceDir + "], dst path : [" + outputDir + "]");
			CommonUtil.log("stop running m3u8 thread");
			return false;
		}
		
		// point segment paths to the output directory
		for (int i=0, lastIndex = segments.size();i<lastIndex;i++) {

			TsSegment receivedTS = (TsSegment) segments.get(i);
			String oldPath = receivedTS.getPath();
			int lastIndexOfSlash = oldPath.lastIndexOf(File.separatorChar);
			// Keeps the file name after the last separator, so sourceDir + "15__a.ts" becomes
			// outputDir + "15__a.ts".
			String newPath = outputDir + oldPath.substring(lastIndexOfSlash + 1);
			receivedTS.setPath(newPath);
		}
		// delete ts temporary folder
		FileUtil.deleteDirectory(sourceDir, true);
		
		// concatenate segments
		String singleTSName = "ConcatenatedTS.ts";
		String singleTSPath = outputDir + singleTSName;
		CommonUtil.log("single ts path : [" + singleTSPath + "]");
		
		TsConcatenator tsConcatenator =
			new TsConcatenator(accountName, accountToken, segments, singleTSPath);
		tsConcatenator.setDaemon(true);						
		// The concatenator runs as a daemon thread, so true means it was started, not that it
		// finished.
		tsConcatenator.start();
		
		return true;
	}

	public final Vector getSegments() {
		// Returns the same Vector that runThread appends to.
		return segments;
	}
	
	public final void setTranscodeDone(boolean done) {
		transcodeDone = true;
	}

	public final void disableSeek(boolean val) {
		seekDisabled = true;
	}
	
}
