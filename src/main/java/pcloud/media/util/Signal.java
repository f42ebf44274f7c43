package pcloud.media.util;

public final class Signal {
	private boolean signalled = false;
	
	// wake a waiter; kept until the next await when nobody waits
	public final synchronized void signal() {
		signalled = true;
		notifyAll();
	}
	
	// wait for a signal, 0 means no limit
	public final synchronized void await(long timeoutMs) {
		long deadline = System.currentTimeMillis() + timeoutMs;
		try {
			// Looping guards against spurious wakeups.
			while (!signalled) {
				long left = deadline - System.currentTimeMillis();
				// With timeoutMs 0 the deadline is never checked.
				if (timeoutMs > 0 && left <= 0) {
					return;
				}
				wait(timeoutMs > 0 ? left : 0L);
			}
		}
		catch (InterruptedException e) {
			// The interrupt flag is restored and the signal stays set for a later await.
			Thread.currentThread().interrupt();
			return;
		}
		// The first waiter to return clears the flag, so the others wait again. After a timeout
		// the caller cannot tell it was not signalled.
		signalled = false;
	}
}
