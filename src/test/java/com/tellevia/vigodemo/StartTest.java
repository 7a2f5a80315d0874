/*
 * Tests where the app goes on start and on its outcome screens: the introduction pager that the
 * splash shows, the splash's choice of screen for each kind of current profile, the connectivity
 * dialog, and where Continue leads from the success and fail screens. Several tests read the
 * intent that a screen started, without following it.
 */
package com.tellevia.vigodemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;

import com.tellevia.vigodemo.activities.FailActivity;
import com.tellevia.vigodemo.activities.IntroductionActivity;
import com.tellevia.vigodemo.activities.LoginActivity;
import com.tellevia.vigodemo.activities.ProfileActivity;
import com.tellevia.vigodemo.activities.RegistrationActivity;
import com.tellevia.vigodemo.activities.SplashActivity;
import com.tellevia.vigodemo.activities.SuccessActivity;
import com.viewpagerindicator.LinePageIndicator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestBase {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aFreshStartShowsTheIntroductionWhoseButtonOpensRegistration() {
		start(SplashActivity.class, null);
		assertTrue(top() instanceof IntroductionActivity);
		ViewPager pager = (ViewPager) find(R.id.viewPagerIntroduction);
		// The pager has five pages, and the first page's text is part of the screen's description.
		assertEquals(5, pager.getAdapter().getCount());
		assertTrue(describe().contains("1. Enter your name"));
		((LinePageIndicator) find(R.id.titles)).setCurrentItem(4);
		pause(1000);
		assertEquals(4, pager.getCurrentItem());
		// the page beside the shown one is shrunk and faded by the transformer
		float smallest = 1;
		// The loop finds the smallest horizontal scale among the pager's pages, which belongs to
		// the page beside the shown one.
		for (int i = 0; i < pager.getChildCount(); i++) {
			smallest = Math.min(smallest, pager.getChildAt(i).getScaleX());
		}
		assertEquals(0.85f, smallest, 0.01f);
		click(R.id.button);
		assertTrue(top() instanceof RegistrationActivity);
		// Opening registration leaves only one screen open, so the introduction does not stay
		// behind it.
		assertEquals(1, open.size());
	}

	/** The screen that the splash opens, without following it. */
	private Intent splashOpens() {
		// setup runs the splash through its start-up, and getNextStartedActivity takes the latest
		// intent started, so each call sees only what that splash chose.
		Robolectric.buildActivity(SplashActivity.class).setup();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void theSplashOpensTheScreenThatTheCurrentProfileNeeds() {
		profile("new", "", false, "en", false, null);
		Intent intent = splashOpens();
		assertEquals(RegistrationActivity.class.getName(), intent.getComponent().getClassName());
		// The extra defaults to 0 here, so a missing REGISTRATION_STEP also passes this check.
		assertEquals(0, intent.getIntExtra("REGISTRATION_STEP", 0));

		// profile activates each new profile, so every splash below routes by the latest one: a
		// claimant who is not enrolled goes to step 1, and an enrolled two-factor profile without
		// a PIN goes to step 3. Enrolled profiles without two-factor, or with a PIN, go to login.
		profile("claimant", "CL-1", false, "en", true, null);
		assertEquals(1, splashOpens().getIntExtra("REGISTRATION_STEP", 0));

		profile("enrolled", "CL-2", true, "en", false, null);
		assertEquals(LoginActivity.class.getName(), splashOpens().getComponent().getClassName());

		profile("enrolled-two-factor", "CL-3", true, "en", true, null);
		assertEquals(3, splashOpens().getIntExtra("REGISTRATION_STEP", 0));

		profile("with-pin", "CL-4", true, "en", true, "1234");
		assertEquals(LoginActivity.class.getName(), splashOpens().getComponent().getClassName());
	}

	@Test
	public void withoutNetworkTheSplashShowsTheConnectivityErrorWhoseExitClosesTheApp() {
		// A null active network is how the app is shown having no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		start(SplashActivity.class, null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(describe().contains(string(R.string.no_connectivity)));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// The dialog's positive button closes the app, so no screen is left.
		assertNull(top());
	}

	@Test
	public void successAndFailScreensShowTheOutcomeAndLeadOn() {
		// With FROM_REGISTRATION set, Continue goes to the splash; without it, Continue goes to
		// the profile list.
		start(SuccessActivity.class, new Intent(app, SuccessActivity.class)
				.putExtra("SUCCESS_MESSAGE", "Welcome").putExtra("FROM_REGISTRATION", true));
		assertEquals("Welcome", text(R.id.textViewMessage));
		find(R.id.buttonContinue).performClick();
		assertEquals(SplashActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		start(SuccessActivity.class, new Intent(app, SuccessActivity.class));
		find(R.id.buttonContinue).performClick();
		assertEquals(ProfileActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// The fail screen always leads back to the splash and finishes itself.
		start(FailActivity.class, null);
		assertTrue(describe().contains(string(R.string.fail_message)));
		find(R.id.buttonContinue).performClick();
		assertEquals(SplashActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(top().isFinishing());
	}
}
