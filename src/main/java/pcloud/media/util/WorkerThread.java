/*
 * Thread base whose run calls runThread; stopThread only clears a volatile flag subclasses read
 * through isRunning.
 */
package pcloud.media.util;

public abstract class WorkerThread extends Thread {
	private volatile boolean running = true;
	
	@Override
	public final void run() {
		runThread();
	}
	
	protected abstract void runThread();
	
	public final boolean isRunning() {
		return running;
	}
	
	public void stopThread() {
		running = false;
	}
}
