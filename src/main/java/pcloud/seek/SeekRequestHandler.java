/*
 * Worker thread that runs seek requests against the transcoder one at a time. enqueue keeps only
 * the pending request with the largest timestamp and signals every request it drops at once.
 * runThread removes queued requests, calls SeekClient.seekSegment with the transcoder port and the
 * port of the request's server socket, sets the request's flag and signals the requester.
 * Requesters await their own Signal and then read isIgnored. stopThread raises requestSignal so
 * that a thread waiting for work wakes up and sees isRunning false.
 */
package pcloud.seek;

import java.net.ServerSocket;
import java.util.Vector;

import common.util.CommonUtil;
import pcloud.media.util.Signal;
import pcloud.media.util.WorkerThread;

public final class SeekRequestHandler extends WorkerThread {
	private Vector		pendingRequests			= new Vector();
	private int			transcoderPort			= 0;
	private Signal		requestSignal			= new Signal();
	
	public SeekRequestHandler(int transcoderPort) {
		this.transcoderPort = transcoderPort;
	}
	
	public final void enqueue(SeekRequest request) {
		SeekRequest temp = null;
		
		synchronized(pendingRequests) {
			// add to vector
			pendingRequests.add(request);
			
			// find the largest time stamp
			long maxTimestamp = 0;
			// Because the maximum starts at 0 and index 0, the first entry is kept when no
			// timestamp is positive, and ties keep the earliest index. For timestamps [5, 9, 9],
			// index 1 is kept.
			int	maxIndex = 0;
			for (int i=0,size=pendingRequests.size();i<size;i++) {
				temp = (SeekRequest) pendingRequests.get(i);
				if (temp.getTimestamp() > maxTimestamp) {
					maxTimestamp = temp.getTimestamp();
					maxIndex = i;
				}
			}
			
			// remove the largest timestamp request
			SeekRequest latest =  (SeekRequest) pendingRequests.remove(maxIndex);
			
			// make vector empty and other seeking response messages are 'ignored'
			for (int i=0,size=pendingRequests.size();i<size;i++) {
				temp =  (SeekRequest) pendingRequests.get(i);
				CommonUtil.log("time : [" + temp.getSeekPosition() + "] is ignored");
				// A dropped request gets false, the same value a failed seek gets.
				temp.setIgnored(false);
				temp.getSignal().signal();	// signal to the requester
			}
			pendingRequests.clear();
			
			// add the largest timestamp request
			pendingRequests.add(latest);
			
			// signal to request handler
			requestSignal.signal();
		}
	}
	
	@Override
	public final void stopThread() {
		super.stopThread();
		
		CommonUtil.log("before enqueue signal");
		requestSignal.signal();
		CommonUtil.log("after enqueue signal");
	}
	
	@Override
	protected final void runThread() {
		SeekRequest request = null;
		
		int seekPos = 0;
		int seekResult = -1;
		
		CommonUtil.log("start running seeking request handler");
		
		// The thread waits with no timeout only when the queue is empty. The signal from enqueue
		// or from stopThread ends the wait.
		while (super.isRunning()) {
			// wait for request
			if (pendingRequests.size() == 0)
				requestSignal.await(0L);	// infinite wait
			CommonUtil.log("---------------------- signal -----------------------------");
			
			while (pendingRequests.size() > 0) {
				// Removal takes the same lock that enqueue holds while it rebuilds the vector.
				synchronized (pendingRequests) {
					request = (SeekRequest) pendingRequests
							.remove(0);
				}
				seekPos = request.getSeekPosition();
				
				ServerSocket receiverSocket = request.getServerSocket();
				
				SeekClient seeker = new SeekClient();
				
				// The local port of the requester's server socket is sent as the receiver port in
				// the seek message.
				seekResult = seeker.seekSegment(transcoderPort,
						receiverSocket.getLocalPort(), seekPos);
				
				// seekSegment returns 0 only for a 200 reply.
				if (seekResult != 0) {
					CommonUtil.log("Seeking is failed");
					request.setIgnored(false);
				}
				else {
					CommonUtil.log("Seeking is successful");
					request.setIgnored(true);
				}
				request.getSignal().signal();	// signal to the requester
			}
		}
		
		CommonUtil.log("stop running seeking request handler");
	}
}
