/*
 * A single test that starts StubServer, sets a 140 Hz tone at amplitude 6000, starts
 * SplashActivity with no intent and prints the screen that settle() reached.
 */
package com.tellevia.vigodemo;

import com.tellevia.vigodemo.activities.SplashActivity;

import org.junit.Test;

import server.StubServer;

/**
 * Starts the app at its launcher screen, in its host, with the stand-in server of stubs/ running and
 * a steady voice at the microphone, and prints the screen that it reached with its visible texts.
 * Run it with: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
public class Launcher extends AppHost {

	@Test
	public void launch() {
		StubServer.start();
		speak(140, 6000);
		start(SplashActivity.class, null);
		System.out.println(describe());
	}
}
