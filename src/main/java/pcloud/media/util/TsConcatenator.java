/*
 * Worker thread that appends each segment's file, in list order, to one TS file, replacing any
 * file already at singleTsPath. The caller starts it and cannot tell from a return value when it
 * ends, so SeekExample and TsConcatenator's users in tests poll the output file's length. Account
 * name and token appear only in its log lines.
 */
package pcloud.media.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import common.util.CommonUtil;
import pcloud.media.segment.TsSegment;

public final class TsConcatenator extends WorkerThread {
	private String	accountName		= "";
	private String	accountToken	= "";
	/**
	 * The caller's vector itself is kept, so segments are read as they stand when the thread runs.
	 */
	private Vector	segments		= null;
	private String	singleTsPath	= "";
	
	public TsConcatenator(String accountName, String accountToken, Vector segments, String singleTsPath) {
		this.accountName = accountName;
		this.accountToken = accountToken;
		this.segments = segments;
		this.singleTsPath = singleTsPath;
	}
	
	// write the segments' files, in order, into the single ts file
	@Override
	protected final void runThread() {
		try (FileOutputStream output = new FileOutputStream(singleTsPath)) {
			for (int i=0, size = segments.size();i<size;i++) {
				// Streams the whole segment file into the open output; a missing file throws and
				// ends the loop.
				Files.copy(Paths.get(((TsSegment) segments.get(i)).getPath()), output);
			}
			CommonUtil.log("concatenated [" + singleTsPath + "] - account : [" + accountName + "]");
		}
		catch (IOException e) {
			CommonUtil.log("cannot concatenate [" + singleTsPath + "] - account : [" + accountName
					+ "], token : [" + accountToken + "] - " + e.toString());
		}
	}
}
