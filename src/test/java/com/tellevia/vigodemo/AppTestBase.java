/*
 * Gives the app tests helpers that act on the top screen, let main-thread time pass, wait on
 * conditions and hold background tasks back. Each test starts with the stub server running and a
 * silent microphone. Higher helpers build on each other in a fixed order: loadCredentials stores
 * the service credentials, call and profile create a claimant and a current profile, and voiceStep
 * and enrol use these to open registration at the voice step and answer its prompts.
 */
package com.tellevia.vigodemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tellevia.vigodemo.activities.RegistrationActivity;
import com.tellevia.vigodemo.data.DialogueHolder;
import com.tellevia.vigodemo.model.DialogueConfig;
import com.tellevia.vigodemo.net.ResponseInfo;
import com.tellevia.vigodemo.net.RestApiClient;
import com.tellevia.vigodemo.service.AppPrefs;
import com.tellevia.vigodemo.service.ParseClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Drives the app in its host against the stand-in server, as a user would. */
public abstract class AppTestBase extends AppHost {

	/** The server runs, and the microphone hears silence until a test speaks. */
	@Before
	public void startServerAndMicrophone() {
		StubServer.start();
		speak(0, 0);
	}

	/**
	 * Looks only in the top screen, so this returns null for a view that screen does not have;
	 * promptShown and answerPrompts rely on that to notice that the screen has changed.
	 */
	protected View find(int id) {
		return top().findViewById(id);
	}

	protected String text(int id) {
		return ((TextView) find(id)).getText().toString();
	}

	/**
	 * The settle after the click lets the click's effects run before the test checks them.
	 */
	protected void click(int id) {
		find(id).performClick();
		settle();
	}

	/**
	 * No settle follows, so only work that runs during setText itself, such as text listeners and
	 * input filters, has happened when this returns.
	 */
	protected void type(int id, String text) {
		((EditText) find(id)).setText(text);
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Lets this much time pass on the main thread at once, as a user who takes it would. */
	protected void pause(long ms) {
		// idleFor moves the paused main looper's clock forward by ms and runs every task due
		// within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		settle();
	}

	/** Lets time pass, on the main thread too, until the condition holds. */
	protected Activity waitFor(BooleanSupplier condition) {
		// The limit is 20 seconds of wall-clock time. Each round needs both the real sleep, which
		// lets work on other threads go on, and pause, which lets results posted to the main
		// thread run.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out on " + describe());
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			pause(10);
		}
		return top();
	}

	/**
	 * Tasks captured while tasks are held, in the order in which the app submitted them.
	 */
	private final List<Runnable> held = new ArrayList<Runnable>();

	/** Holds the app's background tasks back, as a slow network would, until released. */
	protected void holdTasks() {
		// From now on, AsyncTasks are added to the held list instead of being run.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
	}

	protected void releaseTasks() {
		// The default executor comes back first, so tasks that the released ones start run at once
		// and are not held again.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
		// Clearing the list keeps a later release from running the same tasks a second time.
		held.clear();
	}

	protected boolean promptShown() {
		View record = find(R.id.buttonRecord);
		// The null check matters because the record button disappears once the voice screen is
		// left.
		return record != null && record.isShown() && record.isEnabled()
				&& text(R.id.textViewVoiceInfo).equals(string(R.string.voice_info_say));
	}

	/** Speaks each prompt of the voice step until the app leaves it; returns the next screen. */
	protected Activity answerPrompts() {
		Activity voice = top();
		// The voice step counts as left when another screen is on top or when the same screen no
		// longer has a record button.
		BooleanSupplier left = () -> top() != voice || find(R.id.buttonRecord) == null;
		while (!left.getAsBoolean()) {
			waitFor(() -> left.getAsBoolean() || promptShown());
			// The check is repeated because the wait also ends when the step is left, and then
			// there is no prompt to answer.
			if (!left.getAsBoolean()) {
				click(R.id.buttonRecord);
			}
		}
		return top();
	}

	/** Fetches the service credentials and stores them, as the user details screen does. */
	protected static void loadCredentials() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("application_name", "ViGoDemo"));
		params.add(new BasicNameValuePair("grouping_name", "UserInfo"));
		// The first record of the list is used, so get(0) throws when the server returns none.
		ResponseInfo info = ParseClient.fetchConfig("List", params).get(0);
		// commit writes synchronously, so the credentials are readable as soon as this returns.
		AppPrefs.getPrefs().edit().putString("PREFS_USERNAME", info.getValue("UserName"))
				.putString("PREFS_PASSWORD", info.getValue("Password"))
				.putString("PREFS_ORGUNIT", info.getValue("OrgUnitID"))
				.putString("PREFS_REST_URL", info.getValue("URL")).commit();
	}

	protected static ResponseInfo call(String method, String... namesAndValues) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Arguments are read in pairs: call("M", "a", "1", "b", "2") sends a=1 and b=2. An odd
		// count throws on the last name, because it has no value.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			params.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		}
		return RestApiClient.callWebMethod(method, params);
	}

	/** A current profile that speaks four digits in the language, 1.5 s each; a PIN is typed. */
	protected static DialogueConfig profile(String name, String claimantId, boolean enrolled, String language,
			boolean twoFactor, String pin) {
		// The email is derived from the name, and the argument after twoFactor is 1 when a PIN is
		// given and 0 otherwise.
		DialogueConfig profile = new DialogueConfig(name, name + "@example.org", claimantId, pin,
				enrolled, true, "CFG-NUM", language, "Four digits", "NUMBER", twoFactor,
				pin == null ? 0 : 1, "Numbers", 1500);
		// The profile is added before it is activated, so it is both listed and current.
		DialogueHolder.addProfile(profile);
		DialogueHolder.activate(profile);
		return profile;
	}

	/** Opens the registration's voice step for a new claimant's profile, at its first prompt. */
	protected void voiceStep(String name, String language, boolean twoFactor) {
		// The credentials are stored before the claimant is registered through call.
		loadCredentials();
		profile(name, call("RegisterClaimant", "organisation_unit", "OU-100").getValue("claimant_id"),
				false, language, twoFactor, null);
		// A REGISTRATION_STEP of 2 opens registration directly at the voice step.
		start(RegistrationActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				RegistrationActivity.class).putExtra("REGISTRATION_STEP", 2));
		waitFor(this::promptShown);
	}

	/** Enrols a new claimant's voice of this pitch; returns the screen that follows. */
	protected Activity enrol(String name, String language, boolean twoFactor, double pitchHz) {
		// The voice is set before the step opens, so every prompt hears it.
		speak(pitchHz, 6000);
		voiceStep(name, language, twoFactor);
		Activity next = answerPrompts();
		assertEquals(true, DialogueHolder.getConfig().isEnrolled());
		return next;
	}
}
