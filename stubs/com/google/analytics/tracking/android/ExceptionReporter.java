// Stand-in for Google Analytics v2's ExceptionReporter: tracks a crash as a page, then hands the
// exception on to the handler that was there before.
package com.google.analytics.tracking.android;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private final Tracker tracker;
	private final Thread.UncaughtExceptionHandler previous;

	public ExceptionReporter(Tracker tracker, GAServiceManager manager, Thread.UncaughtExceptionHandler previous) {
		this.tracker = tracker;
		this.previous = previous;
	}

	public void uncaughtException(Thread thread, Throwable throwable) {
		tracker.trackView("exception/" + throwable.getClass().getName());
		if (previous != null) previous.uncaughtException(thread, throwable);
	}
}
