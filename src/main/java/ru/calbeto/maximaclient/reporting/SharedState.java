/*
 * Holds a single process-wide instance created by init; getInstance returns null until init has
 * run.
 */
package ru.calbeto.maximaclient.reporting;

import ru.calbeto.maximaclient.app.AppApplication;

public class SharedState {

	static SharedState instance = null;

	public static SharedState getInstance() {
		return instance;
	}

	static Object lock = new Object();


	public static void init(AppApplication app) {
		// Locking means concurrent first calls create only one instance; later calls keep the
		// existing one.
		synchronized( lock ) {
			if (instance == null) {
				instance = new SharedState();
			}
		}
	}

	public void report(String command, String key) {

	}

}
