/*
 * Tests registration against the stub server from start to end. It covers the full path from
 * splash through login, the checks on the user details, submits made while the credential fetch is
 * held back or failing, leaving while calls run, recreation at a step, a profile restored without
 * a claimant id, and the phrase picker with its customer code lookup and network errors.
 * Background tasks are held with holdTasks, and waitFor lets real background calls complete.
 */
package com.tellevia.vigodemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.tellevia.vigodemo.activities.LoginActivity;
import com.tellevia.vigodemo.activities.ProfileActivity;
import com.tellevia.vigodemo.activities.RegistrationActivity;
import com.tellevia.vigodemo.activities.SplashActivity;
import com.tellevia.vigodemo.activities.SuccessActivity;
import com.tellevia.vigodemo.data.DialogueHolder;
import com.tellevia.vigodemo.model.DialogueConfig;
import com.tellevia.vigodemo.service.AppPrefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

public class RegistrationTest extends AppTestBase {

	@Test
	public void aNewUserRegistersFromTheStartAndThenLogsIn() {
		// One voice is set for the whole test, so the login after registration hears the same
		// pitch that was enrolled.
		speak(140, 6000);
		start(SplashActivity.class, null);
		click(R.id.button);
		pause(1000);
		type(R.id.editTextUserName, "alice");
		type(R.id.editTextEmail, "alice@example.org");
		click(R.id.buttonRegisterDetails);
		waitFor(() -> find(R.id.buttonNext) != null && find(R.id.buttonNext).isEnabled());
		// The stored credentials and the CL claimant id both come from the stub server.
		assertEquals("demo-client", AppPrefs.getPrefs().getString("PREFS_USERNAME", null));
		assertTrue(DialogueHolder.getConfig().getClaimantId().startsWith("CL"));
		click(R.id.buttonNext);
		// answerPrompts serves both the enrolment voice step here and the login voice step below.
		assertTrue(answerPrompts() instanceof SuccessActivity);
		assertEquals(string(R.string.succes_registration), text(R.id.textViewMessage));
		click(R.id.buttonContinue);
		assertTrue(top() instanceof LoginActivity);
		assertTrue(answerPrompts() instanceof SuccessActivity);
		assertEquals(string(R.string.succes_log), text(R.id.textViewMessage));
		DialogueConfig profile = DialogueHolder.getConfig();
		assertEquals("alice", profile.getExternalRef());
		assertEquals("alice@example.org", profile.getEmail());
		assertEquals("CFG-NUM-EN", profile.getConfigurationId());
	}

	@Test
	public void userDetailsAreCheckedBeforeAProfileIsMade() {
		// The profile is added but not activated, so its name counts as used while no profile is
		// current.
		DialogueHolder.addProfile(new DialogueConfig("bob", "", ""));
		start(RegistrationActivity.class, null);
		pause(600);
		// Waiting for the stored credentials means the submits below meet the detail checks
		// directly, instead of waiting on the fetch.
		waitFor(() -> AppPrefs.getPrefs().contains("PREFS_REST_URL"));
		click(R.id.buttonRegisterDetails);
		assertEquals(string(R.string.introduce_username), toast());
		// A name with a leading space is rejected, and the field is emptied.
		type(R.id.editTextUserName, " bob");
		click(R.id.buttonRegisterDetails);
		assertEquals(string(R.string.invalid_username), toast());
		assertEquals("", text(R.id.editTextUserName));
		type(R.id.editTextUserName, "bob");
		type(R.id.editTextUserName, "bob!");
		// The field keeps "bob", so the added "!" is not accepted.
		assertEquals("bob", text(R.id.editTextUserName));
		type(R.id.editTextEmail, "bob@example");
		click(R.id.buttonRegisterDetails);
		assertEquals(string(R.string.invalid_email), toast());
		assertEquals("", text(R.id.editTextEmail));
		// The email is now empty, and the submit gets past the email check to the name check, so
		// an empty email is not rejected at this point.
		click(R.id.buttonRegisterDetails);
		assertEquals(string(R.string.profile_name_used), toast());
		assertEquals("", text(R.id.editTextUserName));
		assertNull(DialogueHolder.getConfig());
	}

	@Test
	public void aSubmitMadeBeforeTheCredentialsArriveWaitsForThem() {
		// Tasks are held before the screen opens, so the credential fetch cannot finish before the
		// submit. The submit then shows progress and makes no profile until the release, after
		// which it goes on by itself.
		holdTasks();
		start(RegistrationActivity.class, null);
		pause(600);
		type(R.id.editTextUserName, "carol");
		click(R.id.buttonRegisterDetails);
		assertTrue(find(R.id.progressBarRegisterDetails).isShown());
		assertFalse(find(R.id.buttonRegisterDetails).isEnabled());
		assertNull(DialogueHolder.getConfig());
		releaseTasks();
		waitFor(() -> find(R.id.buttonNext) != null);
		assertEquals("carol", DialogueHolder.getConfig().getExternalRef());
	}

	@Test
	public void aSubmitWhoseCredentialsCannotBeFetchedCanBeMadeAgain() {
		// With the server down, the fetch fails. The progress bar goes away and the button comes
		// back, so the same submit can be made again once the server is up.
		StubServer.stop();
		start(RegistrationActivity.class, null);
		pause(600);
		type(R.id.editTextUserName, "ivan");
		click(R.id.buttonRegisterDetails);
		waitFor(() -> string(R.string.no_parse_data).equals(toast()));
		assertFalse(find(R.id.progressBarRegisterDetails).isShown());
		assertTrue(find(R.id.buttonRegisterDetails).isEnabled());
		StubServer.start();
		click(R.id.buttonRegisterDetails);
		waitFor(() -> find(R.id.buttonNext) != null);
		assertEquals("ivan", DialogueHolder.getConfig().getExternalRef());
	}

	@Test
	public void leavingWhileTheCredentialsLoadOrTheClaimantRegistersKeepsTheAppRunning()
			throws InterruptedException {
		holdTasks();
		start(RegistrationActivity.class, null);
		pause(600);
		// The first part leaves while only the credential fetch is held. Releasing it after the
		// screen is gone must end with no screen.
		top().onBackPressed();
		settle();
		releaseTasks();
		finishBackgroundCalls();
		assertNull(settle());

		start(RegistrationActivity.class, null);
		pause(600);
		waitFor(() -> AppPrefs.getPrefs().contains("PREFS_REST_URL"));
		type(R.id.editTextUserName, "hana");
		// Tasks are held only after the credentials are stored, so the registration call is what
		// is held while the user leaves; the app then ends on the profile list.
		holdTasks();
		click(R.id.buttonRegisterDetails);
		top().onBackPressed();
		settle();
		releaseTasks();
		finishBackgroundCalls();
		assertTrue(settle() instanceof ProfileActivity);
	}

	@Test
	public void aRecreatedRegistrationGoesOnFromItsStep() {
		loadCredentials();
		profile("gina", call("RegisterClaimant", "organisation_unit", "OU-100").getValue("claimant_id"),
				false, "en", false, null);
		start(SplashActivity.class, null);
		waitFor(() -> find(R.id.buttonNext).isEnabled());
		// The most recently opened screen is rebuilt, and it must come back at the same step with
		// Next enabled.
		open.get(open.size() - 1).recreate();
		waitFor(() -> find(R.id.buttonNext).isEnabled());
		click(R.id.buttonNext);
		assertNotNull(find(R.id.buttonRecord));
	}

	@Test
	public void aProfileWithoutClaimantIdIsRestoredLockedAndRegistered() {
		// An empty claimant id makes the splash open registration at its details step. Holding the
		// tasks keeps the claimant registration back, so the filled, locked fields can be checked
		// before it runs.
		profile("dave", "", false, "en", false, null);
		holdTasks();
		start(SplashActivity.class, null);
		pause(600);
		assertEquals("dave", text(R.id.editTextUserName));
		assertFalse(find(R.id.editTextUserName).isEnabled());
		assertEquals("dave@example.org", text(R.id.editTextEmail));
		assertFalse(find(R.id.editTextEmail).isEnabled());
		releaseTasks();
		waitFor(() -> find(R.id.buttonNext) != null);
		assertTrue(DialogueHolder.getConfig().getClaimantId().startsWith("CL"));
	}

	@Test
	public void thePhrasePickerLooksUpTheCustomerCodeAndSavesTheChosenPhrase() {
		loadCredentials();
		profile("erin", call("RegisterClaimant", "organisation_unit", "OU-100").getValue("claimant_id"),
				false, "de", true, null);
		start(SplashActivity.class, null);
		waitFor(() -> find(R.id.buttonNext).isEnabled());
		assertFalse(DialogueHolder.getConfig().isTwoFactorRequired());
		ListView list = (ListView) find(R.id.listView);
		assertEquals(1, list.getCount());
		// The button looks up phrases for the customer code, which grows the list from one entry
		// to two.
		click(R.id.buttonPhrases);
		assertEquals(2, list.getCount());
		assertTrue(find(R.id.buttonNext).isEnabled());
		shadowOf(list).performItemClick(1);
		// Choosing the second phrase replaces the German profile's phrase type, text,
		// configuration id, language and timeout (1500 becomes 2000) with those of the chosen
		// entry.
		click(R.id.buttonNext);
		DialogueConfig profile = DialogueHolder.getConfig();
		assertEquals("SENTENCE", profile.getPhraseType());
		assertEquals("Good morning, it is me", profile.getPhraseText());
		assertEquals("CFG-SEN-EN2", profile.getConfigurationId());
		assertEquals("en", profile.getLanguage());
		assertEquals(2000, profile.getTimeout());
		waitFor(this::promptShown);
		assertEquals("Good morning, it is me", text(R.id.textViewPhrase));
	}

	@Test
	public void thePhrasePickerReportsAnUnknownCodeAndAMissingNetwork() {
		// An unknown customer code makes the phrase lookup fail, and the progress bar is hidden
		// afterwards.
		AppPrefs.setCustomerCode("NOPE");
		profile("frank", "CL-1", false, "en", false, null);
		start(SplashActivity.class, null);
		waitFor(() -> string(R.string.no_parse_data).equals(toast()));
		assertFalse(find(R.id.progressBarPhrasePicker).isShown());

		// A null active network makes the app see no connection; opening step 1 then reports the
		// error at once, without a wait.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start(RegistrationActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				RegistrationActivity.class).putExtra("REGISTRATION_STEP", 1));
		assertEquals(string(R.string.error_web_service_call), toast());
	}
}
