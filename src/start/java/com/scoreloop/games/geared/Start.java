package com.scoreloop.games.geared;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs the app under Robolectric (StartApp) and ends the JVM, whose Robolectric
 * sandbox thread would otherwise keep it alive.
 */
public class Start {

	public static void main(final String[] args) {
		final Result result = JUnitCore.runClasses(StartApp.class);
		for (final Failure failure : result.getFailures()) {
			// The traces are printed before the exit, which would otherwise end the JVM without
			// them.
			System.out.println(failure.getTrace());
		}
		// Exits with 0 only when the run passed; ending the JVM here also stops the sandbox
		// thread.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
