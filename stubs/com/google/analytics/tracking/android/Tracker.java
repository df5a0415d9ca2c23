// Stand-in for Google Analytics v2's Tracker: sends nothing, keeps the page names it was given.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
	private final List<String> views = new ArrayList<String>();

	public void setStartSession(boolean startSession) {
	}

	public synchronized void trackView(String page) {
		views.add(page);
	}

	public void close() {
	}

	/** The page names tracked so far, oldest first. */
	public synchronized List<String> getViews() {
		return new ArrayList<String>(views);
	}
}
