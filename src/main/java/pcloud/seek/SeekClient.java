/*
 * Sends one seek request over a new loopback TCP connection to the transcoder port and reports the
 * outcome as an int. The request carries the position in milliseconds and the port that should
 * receive the stream. The reply is read up to its first CRLF, and the status code is taken from
 * that line. seekSegment returns 0 for a 200, -1 for any other result from readResponseCode, and
 * -2 only when an exception is thrown.
 */
package pcloud.seek;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import common.util.CommonUtil;
import pcloud.media.message.SeekRequestMessage;

public final class SeekClient {

	public final int seekSegment(int transcoderPort, int receiverPort, int pos) {
		int ret = 0;
		
		CommonUtil.log("seeking start pos - " + pos);
		Socket	socket	= null;
		try {
			socket = new Socket("127.0.0.1", transcoderPort);
			CommonUtil.log("transcoderListningPort : " + transcoderPort);
			
			//--------------------------------- Request --------------------------------------------//
			
			SeekRequestMessage requestForSeek = new SeekRequestMessage();
			// pos is in seconds, so 12 becomes 12000.
			requestForSeek.setPositionMs(pos * 1000);
			requestForSeek.setReceiverPort(receiverPort);
			
			OutputStream socketOutput = socket.getOutputStream();
			CommonUtil.log(new String(requestForSeek.toBytes()));
			socketOutput.write(requestForSeek.toBytes());
			socketOutput.flush();
			
			// wait for response
			int responseCode = readResponseCode(socket.getInputStream());
			// readResponseCode's own -1 and -2 also fail this test, so any reply that does not
			// yield 200 becomes -1 here.
			if (responseCode != 200) {
				CommonUtil.log("check Seek request message");
				ret = -1;
			}
			
			
			//--------------------------------------------------------------------------------------//
			socket.close();
		}
		catch (Exception e) {
			CommonUtil.log(e.toString());
			ret = -2;
		}
		finally {
			// The finally block runs after the close in the try block as well. Its exceptions are
			// swallowed, so the value of ret set above is kept.
			if (socket != null) {
				try {
					socket.getInputStream().close();
					socket.getOutputStream().close();
					socket.close();
				}
				catch (Exception e) {
				
				}
			}
		}
		CommonUtil.log("seeking end pos - " + pos);
		
		return ret;
	}
	
	private int readResponseCode(InputStream clientInput) throws IOException {
		if (clientInput == null) {
			return -1;
		}

		int bytesRead = 0;
		int totalBytes = 0;
		// The first line, including its CRLF, must arrive within 10 KiB. A longer reply returns
		// -2.
		byte[] totalBuf = new byte[10 * 1024];
		byte[] tempBuf = new byte[1024];
		
		while ((bytesRead = clientInput.read(tempBuf, 0, tempBuf.length)) != -1) {
			if (totalBytes + bytesRead > totalBuf.length) {
				CommonUtil.log("A response message is too long");
				return -2;
			}
			
			System.arraycopy(tempBuf, 0, totalBuf, totalBytes, bytesRead);
			totalBytes += bytesRead;
			
			// Each pass rescans from the start, so a CRLF split across two reads is still found.
			for (int i=0;i<totalBytes;i++) {
				if (i > 0 && totalBuf[i] == '\n' && totalBuf[i-1] == '\r') {
					// Stepping back to the CR makes i the length of the line without CRLF. A reply
					// that starts with CRLF gives 0 and returns -2.
					i--;
					if (i <= 0) {
						return -2;
					}
					
					byte [] lineBuf = new byte[i];
					System.arraycopy(totalBuf, 0, lineBuf, 0, i);
					
					String firstLine = new String(lineBuf);
					return parseResponseCode(firstLine);
				}
			}
		}
		
		// The stream ended before any CRLF arrived.
		return -2;
	}
	
	private static int parseResponseCode(String firstLine) {
		CommonUtil.log("line : [" + firstLine + "]");
		
		int indexOfSpace = firstLine.indexOf(' ');
		if (-1 == indexOfSpace) {
			CommonUtil.log("cannot find space at : [" + firstLine + "]");
			return -2;
		}
		
		int indexOfLastSpace = firstLine.lastIndexOf(' ');
		if (indexOfLastSpace <= indexOfSpace) {
			CommonUtil.log("cannot find last space at : [" + firstLine + "]");
			return -2;
		}
		
		// For "HTTP/1.1 200 OK" the text between the first space (index 8) and the last space
		// (index 12) is "200". For "HTTP/1.1 404 Not Found" it is "404 Not", which fails to parse
		// and gives -2.
		String responseCodeString = firstLine.substring(indexOfSpace + 1, indexOfLastSpace);
		
		try {
			return Integer.parseInt(responseCodeString);
		}
		catch (Exception e) {
			CommonUtil.log("response code : [" + responseCodeString + "] - error msg : [" + e.toString());
			return -2;
		}
	}
}
