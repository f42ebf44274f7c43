// The caller's part: seek, receive the segments and join them into one TS file.
// Run: java -cp target/classes example/SeekExample.java PORT SEEK_SECONDS SEGMENTS WORKDIR
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Vector;

import common.util.CommonUtil;
import pcloud.media.segment.TsSegment;
import pcloud.media.util.Signal;
import pcloud.seek.SeekRequest;
import pcloud.seek.SeekRequestHandler;
import pcloud.session.TsReceiver;

public class SeekExample {
	public static void main(String[] args) throws Exception {
		int seekSeconds = Integer.parseInt(args[1]);
		int segments = Integer.parseInt(args[2]);
		// Segments are 5 seconds long, so integer division gives the first segment to expect: 12
		// seconds gives index 2.
		int tsIndex = seekSeconds / 5;

		Vector uriList = new Vector();	// as the server's playlist would list them
		for (int i = 0; i < segments; i++) {
			uriList.add(CommonUtil.getTsFileName(i));
		}
		File sourceDir = new File(args[3], "source");
		sourceDir.mkdirs();
		// Port 0 lets the system pick a free loopback port. It is bound before the seek because
		// the request carries its port.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		TsReceiver receiver = new TsReceiver("account", "token", args[3]);
		receiver.setServerSocket(server);
		receiver.setSourceDir(sourceDir.getPath());
		receiver.setOutputDir(new File(args[3], "output").getPath());
		receiver.setTsIndex(tsIndex);
		receiver.setSegmentDuration(5);
		receiver.setUriList(uriList);
		receiver.setCreatedSignal(new Signal());
		receiver.start();

		SeekRequestHandler handler = new SeekRequestHandler(Integer.parseInt(args[0]));
		handler.start();
		SeekRequest request = new SeekRequest(seekSeconds, server, new Signal(), System.currentTimeMillis());
		handler.enqueue(request);
		// 0 waits with no time limit.
		request.getSignal().await(0L);
		System.out.println("seek sent: " + request.isIgnored());	// the handler sets true once the transcoder took the seek
		if (!request.isIgnored()) {
			System.exit(1);
		}

		// Each call blocks until that segment has arrived. It gives null once the stream ends
		// without it.
		for (int i = tsIndex; i < segments; i++) {
			System.out.println("segment " + uriList.get(i) + ": " + receiver.getSegmentPath((String) uriList.get(i)));
		}

		// The receiver must have finished so the segment list is complete before joining.
		receiver.join();
		receiver.concatenate();
		long total = 0;
		for (int i = 0; i < receiver.getSegments().size(); i++) {
			total += new File(((TsSegment) receiver.getSegments().get(i)).getPath()).length();
		}
		File single = new File(receiver.getOutputDir(), "ConcatenatedTS.ts");
		// The joined file can still be growing after concatenate() returns, so poll until it holds
		// every segment's bytes.
		while (single.length() < total) {
			Thread.sleep(100);
		}
		System.out.println("concatenated: " + single.getPath() + " (" + single.length() + " bytes)");
		handler.stopThread();
	}
}
