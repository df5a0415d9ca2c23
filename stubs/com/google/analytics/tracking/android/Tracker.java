// Stand-in for Google Analytics v2's Tracker: sends nothing, keeps the page names it was given.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
	private final String trackingId;
	private final List<String> views = new ArrayList<String>();
	private boolean startSession;
	private boolean closed;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public String getTrackingId() {
		return trackingId;
	}

	public void setStartSession(boolean startSession) {
		this.startSession = startSession;
		closed = false;
	}

	public synchronized void trackView(String page) {
		views.add(page);
	}

	public void close() {
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}

	/** The page names tracked so far, oldest first. */
	public synchronized List<String> getViews() {
		return new ArrayList<String>(views);
	}
}
