// A plain stand-in for the outside transcoder process, which can't be had here.
// Run: java stubs/Transcoder.java PORT SOURCE_FILE SEGMENTS
// Answers each seek request on 127.0.0.1:PORT with 200, then sends SOURCE_FILE, cut into
// SEGMENTS segments of 5 seconds, from the requested position's segment on, to the receiver's port.
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Transcoder {
	public static void main(String[] args) throws Exception {
		byte[] source = Files.readAllBytes(Paths.get(args[1]));
		int segments = Integer.parseInt(args[2]);
		int segmentSize = source.length / segments;
		Pattern form = Pattern.compile("position=(\\d+)&port=(\\d+)");
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("transcoder stand-in listening on port " + args[0]);
		while (true) {
			StringBuilder request = new StringBuilder();
			try (Socket socket = server.accept()) {
				InputStream input = socket.getInputStream();
				int c;
				while (request.indexOf("\r\n\r\n") == -1 && (c = input.read()) != -1) {
					request.append((char) c);
				}
				socket.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
			}
			Matcher seek = form.matcher(request);
			if (!seek.find()) {
				System.out.println("not a seek request: " + request);
				continue;
			}
			int first = Integer.parseInt(seek.group(1)) / 5000;
			System.out.println("seek to " + seek.group(1) + " ms, sending segments " + first + " to " + (segments - 1));
			try (Socket receiver = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(seek.group(2)))) {
				DataOutputStream output = new DataOutputStream(receiver.getOutputStream());
				for (int i = first; i < segments; i++) {
					int start = i * segmentSize;
					int length = i == segments - 1 ? source.length - start : segmentSize;
					output.writeInt(length + 4);	// total size, then the duration in seconds
					output.writeInt(5);
					output.write(source, start, length);
					output.flush();
					Thread.sleep(500);	// the next segment is being made
				}
			}
		}
	}
}
