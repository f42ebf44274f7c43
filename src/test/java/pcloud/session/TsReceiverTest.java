/*
 * JUnit tests of TsReceiver with the test playing the transcoder: it connects to the receiver's
 * loopback port and writes frames of a 4-byte big-endian length (segment size plus 4), a 4-byte
 * duration of 5, then the segment bytes. With tsIndex 1 and four uris, the two data arrays become
 * segments 1 and 2, saved as 5__segmentN.ts in the source folder, so segment 3 never arrives.
 * Tests cover a reader waiting for a segment, frames arriving in one write, a uri list filled
 * later, a missing source folder, and concatenation into the output folder.
 */
package pcloud.session;

import static org.junit.Assert.*;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pcloud.media.segment.TsSegment;
import pcloud.media.util.Signal;

public class TsReceiverTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Seeding Random with the length gives each array fixed, distinct contents, so files can be
	 * compared byte for byte.
	 */
	private final byte[][] data = { bytes(15000), bytes(100) };
	private final Vector<String> uriList = new Vector<String>();
	private final Signal created = new Signal();
	private int port = 0;
	private File sourceDir = null;
	private File outputDir = null;

	private static byte[] bytes(int length) {
		byte[] result = new byte[length];
		new Random(length).nextBytes(result);
		return result;
	}

	/**
	 * Each call appends four uris to the shared list, so a test that starts two receivers leaves
	 * eight entries.
	 */
	private TsReceiver startReceiver(boolean sourceExists) throws Exception {
		for (int i=0;i<4;i++) {
			uriList.add("segment" + i + ".ts");
		}
		sourceDir = new File(folder.getRoot(), "source");
		outputDir = new File(folder.getRoot(), "output");
		if (sourceExists) {
			sourceDir.mkdir();
		}
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		port = server.getLocalPort();
		// This folder name is what the write-error log line repeats.
		TsReceiver receiver = new TsReceiver("account", "token", "folder");
		receiver.setServerSocket(server);
		receiver.setSourceDir(sourceDir.getPath());
		receiver.setOutputDir(outputDir.getPath());
		receiver.setTsIndex(1);
		receiver.setSegmentDuration(5);
		receiver.setUriList(uriList);
		receiver.setCreatedSignal(created);
		receiver.start();
		return receiver;
	}

	// the transcoder's side: one frame a segment, the next once the last is registered unless together
	private void send(TsReceiver receiver, boolean together) throws Exception {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			// The 64 KiB buffer holds both frames (15008 and 108 bytes), so with together nothing
			// reaches the socket until the final flush and both frames arrive in one write.
			DataOutputStream output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 1 << 16));
			for (int k=0;k<data.length && receiver.isAlive();k++) {
				byte[] segment = data[k];
				int before = receiver.getSegments().size();
				output.writeInt(segment.length + 4);
				output.writeInt(5);
				output.write(segment);
				if (together) {
					continue;
				}
				output.flush();
				// Waits up to 500 × 10 ms for the segment count to grow, so the next frame is sent
				// only after the previous one is registered.
				for (int i=0;i<500 && receiver.getSegments().size() == before && receiver.isAlive();i++) {
					Thread.sleep(10);
				}
			}
			output.flush();
		}
	}

	private File sourceFile(int index) {
		return new File(sourceDir, "5__segment" + index + ".ts");
	}

	@Test
	public void receivesSegmentsAndHandsOutTheirPaths() throws Exception {
		TsReceiver receiver = startReceiver(true);
		String[] waited = new String[1];
		Thread player = new Thread(() -> waited[0] = receiver.getSegmentPath("segment2.ts"));
		player.start();
		// Sending starts only once the player is blocked in getSegmentPath, so the test covers a
		// reader waiting for a segment not yet received.
		while (player.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		send(receiver, false);
		player.join(10000);

		assertEquals(sourceFile(2).getPath(), waited[0]);
		assertEquals(sourceFile(1).getPath(), receiver.getSegmentPath("segment1.ts"));
		assertArrayEquals(data[0], Files.readAllBytes(sourceFile(1).toPath()));
		assertArrayEquals(data[1], Files.readAllBytes(sourceFile(2).toPath()));

		// After disableSeek(true) a segment that never came yields null instead of a wait.
		receiver.disableSeek(true);
		assertNull(receiver.getSegmentPath("segment3.ts"));
		receiver.join(10000);
	}

	// frames sent together, a stream that ends with a segment missing, a stop before the transcoder connects
	@Test(timeout = 30000)
	public void receivesFramesTogetherAndReleasesReadersWhenItEnds() throws Exception {
		TsReceiver stopped = startReceiver(true);
		// Stopped before any connection; join returning shows the receiver does not stay blocked
		// waiting for one.
		stopped.stopThread();
		stopped.join();

		TsReceiver receiver = startReceiver(true);
		String[] waited = { "" };
		Thread player = new Thread(() -> waited[0] = receiver.getSegmentPath("segment3.ts"));
		player.start();
		send(receiver, true);
		// The stream ends with segment 3 missing, and the waiting reader is released with null.
		player.join();
		assertNull(waited[0]);
		assertArrayEquals(data[0], Files.readAllBytes(sourceFile(1).toPath()));
		assertArrayEquals(data[1], Files.readAllBytes(sourceFile(2).toPath()));
		assertNull(receiver.getSegmentPath("segment3.ts"));
	}

	@Test
	public void waitsForTheUriListToBeCreated() throws Exception {
		TsReceiver receiver = startReceiver(true);
		// Emptying the list makes the receiver write frames to disk but hold off registering them:
		// sourceFile(1) exists while getSegments stays at 0, and only after the refill and the
		// signal do both segments appear.
		uriList.clear();
		Thread transcoder = new Thread(() -> {
			try {
				send(receiver, false);
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		transcoder.start();
		for (int i=0;i<500 && !sourceFile(1).exists();i++) {
			Thread.sleep(10);
		}
		assertTrue(sourceFile(1).exists());
		assertEquals(0, receiver.getSegments().size());

		for (int i=0;i<4;i++) {
			uriList.add("segment" + i + ".ts");
		}
		created.signal();
		transcoder.join(10000);
		receiver.join(10000);
		assertEquals(2, receiver.getSegments().size());
	}

	@Test
	public void missingSourceFolderIsReportedAsWriteError() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Stdout is captured because the write error is reported only as a log line.
		System.setOut(new PrintStream(log, true));
		try {
			TsReceiver receiver = startReceiver(false);
			send(receiver, false);
			receiver.join(10000);
		}
		finally {
			System.setOut(stdout);
		}
		assertTrue(log.toString().contains("write error - account : [account], token : [token], folder : [folder]"));
	}

	@Test
	public void concatenatesTheReceivedSegments() throws Exception {
		TsReceiver receiver = startReceiver(true);
		send(receiver, false);
		receiver.join(10000);

		assertTrue(receiver.concatenate());
		// Concatenation moves the segments: the source folder is gone and each segment path now
		// points into the output folder.
		assertFalse(sourceDir.exists());
		File single = new File(outputDir, "ConcatenatedTS.ts");
		// The single file is written on another thread, so poll up to 5 s for all 15100 bytes.
		for (int i=0;i<500 && single.length() < data[0].length + data[1].length;i++) {
			Thread.sleep(10);
		}
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		for (int i=0;i<2;i++) {
			TsSegment segment = (TsSegment) receiver.getSegments().get(i);
			assertEquals(new File(outputDir, "5__segment" + (i + 1) + ".ts").getPath(), segment.getPath());
			assertArrayEquals(data[i], Files.readAllBytes(new File(segment.getPath()).toPath()));
			expected.write(data[i]);
		}
		assertArrayEquals(expected.toByteArray(), Files.readAllBytes(single.toPath()));

		TsReceiver done = new TsReceiver("account", "token", "folder");
		done.setOutputDir(new File(folder.getRoot(), "unused").getPath());
		// With transcoding marked done, concatenate succeeds without creating the output folder.
		done.setTranscodeDone(true);
		assertTrue(done.concatenate());
		assertFalse(new File(folder.getRoot(), "unused").exists());
	}
}
