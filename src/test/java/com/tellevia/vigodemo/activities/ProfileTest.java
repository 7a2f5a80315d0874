/*
 * Tests the profile screen: the list of profiles, the action mode that unenrols, deletes and
 * activates, the new-profile button, the options menu settings, the customer code dialog and
 * reset. It sits in the activities package so it can reach startProfileSelection and actionMode
 * directly. Server-side effects are checked through the stub server after background calls finish.
 */
package com.tellevia.vigodemo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevia.vigodemo.AppTestBase;
import com.tellevia.vigodemo.R;
import com.tellevia.vigodemo.data.DialogueHolder;
import com.tellevia.vigodemo.model.DialogueConfig;
import com.tellevia.vigodemo.service.AppPrefs;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

public class ProfileTest extends AppTestBase {

	private ProfileActivity profiles() {
		start(ProfileActivity.class, null);
		return (ProfileActivity) top();
	}

	/**
	 * Returns the list index of the profile with this name, or -1 when no profile has it.
	 */
	private int position(String userName) {
		ListView list = (ListView) find(R.id.listView);
		for (int i = 0; i < list.getCount(); i++) {
			if (((DialogueConfig) list.getItemAtPosition(i)).getExternalRef().equals(userName)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void theListMarksTheCurrentProfileAndATapActivatesAnotherAndRestarts() {
		profile("mia", "", false, "en", false, null);
		profile("noah", "", false, "en", false, null);
		ListView list = (ListView) profiles().findViewById(R.id.listView);
		assertEquals(2, list.getCount());
		// The list row at the profile's index is taken as its view, and the last profile made
		// current is shown in bold.
		assertEquals(Typeface.BOLD, ((TextView) list.getChildAt(position("noah"))).getTypeface().getStyle());
		// Held tasks keep the restarted registration on its form, so the activated profile's name
		// can be read there.
		holdTasks();
		shadowOf(list).performItemClick(position("mia"));
		settle();
		assertEquals("mia", DialogueHolder.getConfig().getExternalRef());
		assertTrue(top() instanceof RegistrationActivity);
		assertEquals("mia", text(R.id.editTextUserName));
	}

	@Test
	public void theActionModeUnenrolsDeletesAndActivatesProfiles() throws InterruptedException {
		loadCredentials();
		// Two claimants are registered at the stub server, so the unenrol and delete below have
		// server records to act on.
		String olgasClaimant = call("RegisterClaimant", "organisation_unit", "OU-100").getValue("claimant_id");
		String petesClaimant = call("RegisterClaimant", "organisation_unit", "OU-100").getValue("claimant_id");
		profile("olga", olgasClaimant, true, "en", false, null);
		profile("pete", petesClaimant, true, "en", false, null);
		ProfileActivity activity = profiles();
		// The steps run in order: unenrol olga, delete pete, then select olga again, whose menu
		// now lacks unenrol because she is no longer enrolled.
		activity.startProfileSelection(position("olga"));
		activity.actionMode.getMenu().performIdentifierAction(R.id.action_unenrol, 0);
		activity.startProfileSelection(position("pete"));
		activity.actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
		activity.startProfileSelection(position("olga"));
		Menu unenrolled = activity.actionMode.getMenu();
		assertNull(unenrolled.findItem(R.id.action_unenrol));
		unenrolled.performIdentifierAction(R.id.action_active, 0);
		assertNull(activity.actionMode);

		assertEquals(1, DialogueHolder.getProfiles().size());
		DialogueConfig olga = DialogueHolder.getConfig();
		assertEquals("olga", olga.getExternalRef());
		assertEquals("olga@example.org", olga.getEmail());
		// Unenrolling clears the claimant id and the enrolled flag, but it keeps the name and
		// email.
		assertEquals("", olga.getClaimantId());
		assertFalse(olga.isEnrolled());
		finishBackgroundCalls();
		for (String claimant : new String[] { olgasClaimant, petesClaimant }) {
			// After the background calls finish, starting a dialogue gives status 3 for both
			// claimants, so both the unenrol and the delete reached the server.
			assertEquals(3, call("StartDialogue", "configuration_id", "CFG", "claimant_id", claimant)
					.getStatusCode().intValue());
		}
	}

	@Test
	public void newProfileOpensAnEmptyRegistrationWithNoCurrentProfile() {
		profile("rita", "CL-1", true, "en", false, null);
		profiles();
		click(R.id.buttonNewProfile);
		assertTrue(top() instanceof RegistrationActivity);
		// New profile leaves no current profile, so registration opens with an empty, editable
		// name.
		assertNull(DialogueHolder.getConfig());
		assertTrue(find(R.id.editTextUserName).isEnabled());
		assertEquals("", text(R.id.editTextUserName));
	}

	private String title(Menu menu, int id) {
		return menu.findItem(id).getTitle().toString();
	}

	@Test
	public void theOptionsMenuShowsTheSettingsAndChangesThem() {
		ProfileActivity activity = profiles();
		// The menu starts empty, so the items asserted on are ones that onPrepareOptionsMenu adds
		// itself.
		Menu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		assertEquals(string(R.string.reset), title(menu, R.id.menu_reset));
		assertEquals(string(R.string.noise_threshold_on), title(menu, R.id.menu_noise));
		assertEquals(string(R.string.noise_cancel_on), title(menu, R.id.menu_noisecancel));
		assertEquals(string(R.string.customer_code) + " DEMO", title(menu, R.id.menu_customercode));
		// One toggle of each setting turns both settings on and flips both titles to their off
		// form; each title offers the opposite of the current value.
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_noise));
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_noisecancel));
		activity.onPrepareOptionsMenu(menu);
		assertEquals(string(R.string.noise_threshold_off), title(menu, R.id.menu_noise));
		assertEquals(string(R.string.noise_cancel_off), title(menu, R.id.menu_noisecancel));
		assertTrue(AppPrefs.getNoiseThreshold() && AppPrefs.getNoiseCancellation());
		// Choosing profiles destroys this screen and opens a fresh profile list on top.
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_profile));
		settle();
		assertTrue(activity.isDestroyed());
		assertTrue(top() instanceof ProfileActivity);
	}

	@Test
	public void theCustomerCodeDialogSavesOnlyAListedCode() {
		profiles().onOptionsItemSelected(new RoboMenuItem(R.id.menu_customercode));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The pause gives the dialog time to put focus on the code field.
		pause(100);
		EditText code = (EditText) dialog.findViewById(R.id.editTextCustomerCode);
		assertTrue(code.hasFocus());
		TextView result = (TextView) dialog.findViewById(R.id.textViewResultCustomerCode);
		dialog.findViewById(R.id.buttonOk).performClick();
		// An empty code is answered at once, without a server call.
		assertEquals(string(R.string.enter_customer_code), result.getText().toString());
		// An unlisted code is reported as wrong, and the stored code stays DEMO.
		code.setText("nope");
		dialog.findViewById(R.id.buttonOk).performClick();
		waitFor(() -> result.getText().toString().equals(string(R.string.wrong_code)));
		assertEquals("DEMO", AppPrefs.getCustomerCode());
		code.setText("secure");
		dialog.findViewById(R.id.buttonOk).performClick();
		waitFor(() -> !dialog.isShowing());
		// A listed code is stored in upper case, and the dialog closes.
		assertEquals("SECURE", AppPrefs.getCustomerCode());
	}

	@Test
	public void aCustomerCodeListThatCannotBeFetchedShowsTheError() {
		profiles().onOptionsItemSelected(new RoboMenuItem(R.id.menu_customercode));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editTextCustomerCode)).setText("SECURE");
		// The server is down only for this click and is restarted in finally, so later tests have
		// it even if the wait fails.
		StubServer.stop();
		try {
			dialog.findViewById(R.id.buttonOk).performClick();
			waitFor(() -> string(R.string.error_retrieving_code).equals(toast()));
		} finally {
			StubServer.start();
		}
		// When the code list cannot be fetched, the dialog stays open and the code is not changed.
		assertTrue(dialog.isShowing());
		assertEquals("DEMO", AppPrefs.getCustomerCode());
	}

	@Test
	public void resetErasesProfilesAndSettingsAndRestartsAtTheSplash() {
		profile("sam", "CL-1", true, "en", false, null);
		AppPrefs.setCustomerCode("SECURE");
		ProfileActivity activity = profiles();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reset));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Reset exits the process. The temporary security manager turns that exit into an
		// exception carrying its status, so the test can go on. checkPermission does nothing, so
		// every other check passes, including the one for restoring the test's own security
		// manager in finally.
		SecurityManager host = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			settle();
			fail("the app did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(host);
		}
		// Reset empties the profiles, puts the customer code back to DEMO and leaves an alarm
		// scheduled whose intent opens the splash, so the app starts again after the exit.
		assertTrue(DialogueHolder.getProfiles().isEmpty());
		assertEquals("DEMO", AppPrefs.getCustomerCode());
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		assertEquals(SplashActivity.class.getName(), shadowOf(shadowOf(alarms).peekNextScheduledAlarm()
				.operation).getSavedIntent().getComponent().getClassName());
	}
}
