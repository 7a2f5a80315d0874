/*
 * Runs the app under Robolectric as the system would. start() builds an activity, and settle()
 * then drains the main looper and starts, pauses, stops and destroys activities until no started
 * intent is left. The list open is the back stack shared by settle, top, describe and closeAll.
 * speak() makes every recorder read a generated tone through static fields. closeAll runs after
 * each test and then waits on the serial AsyncTask queue.
 */
package com.tellevia.vigodemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's host here, Robolectric, doing the system's part: it starts each activity that the app
 * asks for, gives the microphone a source, and tells the screen that the app reached with its
 * visible texts. The launcher and the tests run the app through it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

	/** The activities that are open, the one on top last. */
	protected final List<ActivityController<? extends Activity>> open = new ArrayList<>();

	/**
	 * Written by speak on the test thread and read by the thread that reads the recorder;
	 * volatile, so each read sees the latest value.
	 */
	private static volatile double pitchHz;
	private static volatile double amplitude;

	/** A microphone that hears, in real time, a tone of the pitch and amplitude last spoken. */
	private static final ShadowAudioRecord.AudioRecordSource VOICE = new ShadowAudioRecord.AudioRecordSource() {
		// Counts samples across reads, so the sine keeps its phase from one buffer to the next
		// instead of restarting at zero.
		private long sample;

		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
			for (int i = 0; i < size; i++, sample++) {
				// One sample at 8000 per second: a 140 Hz tone spans about 57 samples per cycle
				// and swings between plus and minus the amplitude, which wraps in the cast if it
				// goes beyond 32767.
				data[offset + i] = (short) (amplitude * Math.sin(2 * Math.PI * pitchHz * sample / 8000));
			}
			try {
				// Paces reads to real time, since size samples at 8000 per second last size/8 ms;
				// for example, 1600 samples wait 200 ms.
				Thread.sleep(size / 8);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so that the reading thread can still see it.
				Thread.currentThread().interrupt();
			}
			return size;
		}
	};

	/** From now on the microphone hears a tone of this pitch in Hz and amplitude (0 is silence). */
	public static void speak(double pitch, double loudness) {
		pitchHz = pitch;
		amplitude = loudness;
		// Every recorder made from now on reads VOICE, and VOICE reads the static fields on each
		// call, so a later speak changes the tone at once.
		ShadowAudioRecord.setSourceProvider(record -> VOICE);
	}

	/** Starts an activity as the launcher or the system would, then follows the app. */
	public Activity start(Class<? extends Activity> activityClass, Intent intent) {
		// setup() takes the activity through create, start, post-create, resume and visible before
		// settle follows what it started.
		open.add(Robolectric.buildActivity(activityClass, intent).setup());
		return settle();
	}

	/** Runs what is due on the main thread and starts the activities that the app asked for. */
	@SuppressWarnings("unchecked")
	public Activity settle() {
		while (true) {
			// Runs every task now due, so clicks, posts and delivered background results take
			// effect before the stack is looked at.
			shadowOf(Looper.getMainLooper()).idle();
			// Each call yields the next started intent in turn, or null when none is waiting.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (!open.isEmpty()) {
				ActivityController<? extends Activity> top = open.get(open.size() - 1);
				// The top leaves the foreground either when a new activity covers it or when it
				// has finished itself; the 300 ms idle lets due work run before it is paused and
				// stopped.
				if (next != null || top.get().isFinishing()) {
					// the switch to another screen takes a moment, in which what is due still runs
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
					top.pause().stop();
				}
				// A finished top is dropped, and the one below it is brought back only when
				// nothing new was started, because a new activity would cover it.
				if (top.get().isFinishing()) {
					top.destroy();
					open.remove(top);
					if (next == null && !open.isEmpty()) {
						open.get(open.size() - 1).restart().resume();
					}
				}
			}
			// The loop ends only on a pass that finds no started intent, so a chain of screens
			// settles in one call.
			if (next == null) {
				return top();
			}
			try {
				// Only intents that name a class are followed; that class is built and set up as
				// in start(), and the next pass settles it.
				Class<? extends Activity> activityClass = (Class<? extends Activity>) Class
						.forName(next.getComponent().getClassName());
				open.add(Robolectric.buildActivity(activityClass, next).setup());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The activity on top, or null when the app has closed. */
	public Activity top() {
		return open.isEmpty() ? null : open.get(open.size() - 1).get();
	}

	/** The screen on top, its shown dialog and its last toast, with their visible texts. */
	public String describe() {
		StringBuilder text = new StringBuilder();
		if (top() == null) {
			return "The app has closed.";
		}
		text.append(top().getClass().getSimpleName()).append(':');
		texts(top().getWindow().getDecorView(), text);
		// Only the latest dialog created is checked, and only while it is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			text.append("\nDialog:");
			texts(dialog.getWindow().getDecorView(), text);
		}
		// The latest toast of the run is reported even when it is no longer on screen.
		if (ShadowToast.getTextOfLatestToast() != null) {
			text.append("\nToast: ").append(ShadowToast.getTextOfLatestToast());
		}
		return text.toString();
	}

	/**
	 * Appends, depth first in child order, the text of each TextView that is shown, non-empty and
	 * at least partly on screen; a view that is not shown cuts off its whole subtree.
	 */
	private static void texts(View view, StringBuilder text) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0
				&& view.getGlobalVisibleRect(new Rect())) {
			text.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/**
	 * Closes what is still open and lets the app's background calls end, so that none of them
	 * outlives the run.
	 */
	@After
	public void closeAll() throws InterruptedException {
		while (!open.isEmpty()) {
			// Closes from the top down, so each activity is finished and destroyed before the one
			// beneath it.
			ActivityController<? extends Activity> top = open.remove(open.size() - 1);
			top.get().finish();
			top.pause().stop().destroy();
		}
		finishBackgroundCalls();
	}

	/** Waits until the app's background calls that are under way have ended. */
	public void finishBackgroundCalls() throws InterruptedException {
		// A marker queued on the serial executor runs only after every task queued before it, so
		// its countdown means those have ended; after 60 seconds the wait returns anyway, without
		// a sign.
		CountDownLatch drained = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
		drained.await(60, TimeUnit.SECONDS);
	}
}
