/*
 * JUnit tests of SeekRequestHandler and SeekClient against a loopback server acting as the
 * transcoder. Each test gives the handler that server's port, enqueues SeekRequests carrying the
 * receiver socket, and awaits each request's Signal; isIgnored reads true after the transcoder
 * accepted the seek and false otherwise. tearDown stops any handler and closes the receiver
 * socket.
 */
package pcloud.seek;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import pcloud.media.util.Signal;

public class SeekRequestHandlerTest {
	/**
	 * Nothing accepts on this socket; it only supplies the port number the seek request must
	 * carry.
	 */
	private final ServerSocket receiver = newServer();
	private SeekRequestHandler handler = null;

	private static ServerSocket newServer() {
		try {
			return new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// the transcoder's side: reads each seek request and answers with the status
	private static Vector<String> answerSeeks(ServerSocket transcoder, String status) {
		Vector<String> requests = new Vector<String>();
		Thread thread = new Thread(() -> {
			try {
				while (true) {
					try (Socket socket = transcoder.accept()) {
						InputStream input = socket.getInputStream();
						StringBuilder request = new StringBuilder();
						// Reads one char at a time until the blank line that ends the request.
						while (request.indexOf("\r\n\r\n") == -1) {
							request.append((char) input.read());
						}
						requests.add(request.toString());
						socket.getOutputStream().write(("HTTP/1.1 " + status + "\r\n\r\n").getBytes());
					}
				}
			}
			catch (Exception e) {
				// transcoder closed
			}
		});
		// Daemon, so the thread blocked in accept never keeps the JVM alive; closing the server
		// ends it through the caught exception.
		thread.setDaemon(true);
		thread.start();
		return requests;
	}

	private SeekRequest request(int pos, long timestamp) {
		return new SeekRequest(pos, receiver, new Signal(), timestamp);
	}

	@After
	public void tearDown() throws Exception {
		if (handler != null) {
			handler.stopThread();
		}
		receiver.close();
	}

	@Test
	public void seekIsSentToTheTranscoder() throws Exception {
		ServerSocket transcoder = newServer();
		Vector<String> requests = answerSeeks(transcoder, "200 OK");
		handler = new SeekRequestHandler(transcoder.getLocalPort());
		handler.start();

		SeekRequest seek = request(12, 1);
		handler.enqueue(seek);
		seek.getSignal().await(10000);

		assertEquals(1, requests.size());
		// Position 12 is sent in milliseconds, so the request must contain 12000.
		assertTrue(requests.get(0), requests.get(0).contains("12000"));
		assertTrue(requests.get(0), requests.get(0).contains(Integer.toString(receiver.getLocalPort())));
		assertTrue(seek.isIgnored());
		transcoder.close();
	}

	@Test
	public void onlyTheNewestPendingSeekIsSent() throws Exception {
		ServerSocket transcoder = newServer();
		Vector<String> requests = answerSeeks(transcoder, "200 OK");
		// The handler is not started yet, so all three requests wait in the queue together.
		handler = new SeekRequestHandler(transcoder.getLocalPort());

		SeekRequest older = request(3, 100);
		SeekRequest newest = request(7, 200);
		SeekRequest stale = request(9, 50);
		handler.enqueue(older);
		handler.enqueue(newest);
		handler.enqueue(stale);
		long start = System.currentTimeMillis();
		// Both signals fire without a running handler and well inside 5 s, so enqueue drops
		// superseded requests itself. Timestamps decide, not arrival: newest (200) beats older
		// (100) and also stale (50), though stale came last.
		older.getSignal().await(10000);
		stale.getSignal().await(10000);
		assertTrue(System.currentTimeMillis() - start < 5000);
		// A dropped request keeps isIgnored false.
		assertFalse(older.isIgnored());

		handler.start();
		newest.getSignal().await(10000);
		// Only position 7 reaches the transcoder, as 7000.
		assertEquals(1, requests.size());
		assertTrue(requests.get(0), requests.get(0).contains("7000"));
		assertTrue(newest.isIgnored());
		transcoder.close();
	}

	@Test
	public void seekFailsWithNoTranscoderOrAnErrorAnswer() throws Exception {
		ServerSocket refusing = newServer();
		answerSeeks(refusing, "403 Forbidden");
		assertNotEquals(0, new SeekClient().seekSegment(refusing.getLocalPort(), receiver.getLocalPort(), 5));
		refusing.close();

		ServerSocket closed = newServer();
		int port = closed.getLocalPort();
		// Closing the server frees the port, so the connect is refused and seekSegment returns -2.
		closed.close();
		assertEquals(-2, new SeekClient().seekSegment(port, receiver.getLocalPort(), 5));

		handler = new SeekRequestHandler(port);
		handler.start();
		SeekRequest seek = request(5, 1);
		// Set true first, so the assertion shows a failed send clears it.
		seek.setIgnored(true);
		handler.enqueue(seek);
		seek.getSignal().await(10000);
		assertFalse(seek.isIgnored());
	}
}
