// Stand-in for Google Analytics v2's GAServiceManager: keeps the dispatch period; sends nothing.
package com.google.analytics.tracking.android;

public class GAServiceManager {
	private static final GAServiceManager instance = new GAServiceManager();
	private int dispatchPeriod;

	public static GAServiceManager getInstance() {
		return instance;
	}

	public void setDispatchPeriod(int seconds) {
		dispatchPeriod = seconds;
	}

	public int getDispatchPeriod() {
		return dispatchPeriod;
	}
}
