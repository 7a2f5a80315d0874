package com.tellevia.vigodemo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tellevia.vigodemo.AppTestBase;
import com.tellevia.vigodemo.R;
import com.tellevia.vigodemo.activities.FailActivity;
import com.tellevia.vigodemo.activities.LoginActivity;
import com.tellevia.vigodemo.activities.ProfileActivity;
import com.tellevia.vigodemo.activities.RegistrationActivity;
import com.tellevia.vigodemo.activities.SplashActivity;
import com.tellevia.vigodemo.activities.SuccessActivity;
import com.tellevia.vigodemo.data.DialogueHolder;
import com.tellevia.vigodemo.model.DialogueConfig;
import com.tellevia.vigodemo.service.AppPrefs;
import com.tellevia.vigodemo.service.IntByteEncoder;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class VoiceTest extends AppTestBase {

	@Test
	public void aSilentEnrolmentFailsAndTheFailScreenLeadsBackToRegistration() {
		voiceStep("gina", "en", false);
		assertTrue(answerPrompts() instanceof FailActivity);
		assertEquals(false, DialogueHolder.getConfig().isEnrolled());
		click(R.id.buttonContinue);
		assertTrue(find(R.id.buttonPhrases) != null);
	}

	@Test
	public void aTwoFactorUserSetsAPinAndARejectedLoginFallsBackToIt() {
		AppPrefs.setCustomerCode("SECURE");
		loadCredentials();
		profile("hugo", call("RegisterClaimant", "organisation_unit", "OU-100").getValue("claimant_id"),
				false, "en", false, null);
		speak(140, 6000);
		start(SplashActivity.class, null);
		waitFor(() -> find(R.id.buttonNext).isEnabled());
		assertTrue(DialogueHolder.getConfig().isTwoFactorRequired());
		click(R.id.buttonNext);
		waitFor(this::promptShown);
		List<String> spanish = Arrays.asList("cero", "uno", "dos", "tres", "cuatro", "cinco", "seis",
				"siete", "ocho", "nueve");
		String[] digits = text(R.id.textViewDigits).split("\n");
		String[] words = text(R.id.textViewDigitsText).split("\n");
		assertEquals(4, words.length);
		for (int i = 0; i < 4; i++) {
			assertEquals(spanish.get(Integer.parseInt(digits[i])), words[i]);
		}
		answerPrompts();
		click(R.id.buttonPIN);
		type(R.id.editTextPIN, "1234");
		type(R.id.editTextPINConfirmation, "1234");
		settle();
		assertTrue(top() instanceof SuccessActivity);
		DialogueConfig profile = DialogueHolder.getConfig();
		assertEquals("1234", profile.getPin());
		assertEquals(1, profile.getCredentialType());

		click(R.id.buttonContinue);
		assertTrue(top() instanceof LoginActivity);
		speak(240, 6000);
		answerPrompts();
		type(R.id.editTextPIN, "1234");
		click(R.id.buttonPINContinue);
		assertTrue(top() instanceof SuccessActivity);
		// the PIN's match adapted the voice model towards the rejected voice, so a voice in
		// between, rejected before, now passes
		speak(180, 6000);
		start(SplashActivity.class, null);
		assertTrue(answerPrompts() instanceof SuccessActivity);
	}

	@Test
	public void aSilentLoginFailsAndBackFromLoginOpensTheProfiles() {
		enrol("ivan", "en", false, 140);
		speak(0, 0);
		start(SplashActivity.class, null);
		assertTrue(answerPrompts() instanceof FailActivity);
		start(LoginActivity.class, null);
		top().onBackPressed();
		settle();
		assertTrue(top() instanceof ProfileActivity);
	}

	@Test
	public void aDialogueLeftOpenIsAbortedAndStartedAgain() {
		loadCredentials();
		String claimant = call("RegisterClaimant", "organisation_unit", "OU-100").getValue("claimant_id");
		String left = call("StartDialogue", "configuration_id", "CFG-NUM", "claimant_id", claimant)
				.getValue("dialogue_id");
		AppPrefs.getPrefs().edit().putString("LAST_DIALOGUE_ID", left).commit();
		profile("jane", claimant, true, "en", false, null);
		start(SplashActivity.class, null);
		waitFor(this::promptShown);
		assertNotEquals(left, AppPrefs.getPrefs().getString("LAST_DIALOGUE_ID", null));
		assertEquals(5, call("AbortDialogue", "dialogue_id", left).getStatusCode().intValue());
	}

	private int image(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private VoiceFragment voiceFragment() {
		return (VoiceFragment) ((FragmentActivity) top()).getSupportFragmentManager()
				.findFragmentById(R.id.container);
	}

	@Test
	public void theMicrophoneDrivesTheVolumeBarsAndTheTwoNoiseSettings() {
		speak(140, 32000);
		voiceStep("kate", "en", false);
		assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, voiceFragment().audioRecorder
				.getAudioSource());
		ViewGroup bars = (ViewGroup) find(R.id.layoutVolumeIndicators);
		ImageView red = (ImageView) bars.getChildAt(4);
		waitFor(() -> image(red) == R.drawable.red_on_3d);
		assertTrue(find(R.id.buttonRecord).isEnabled());
		AppPrefs.toggleNoiseThreshold();
		waitFor(() -> !find(R.id.buttonRecord).isEnabled());
		speak(140, 6000);
		waitFor(() -> image((ImageView) bars.getChildAt(1)) == R.drawable.green_off_3d);
		assertEquals(R.drawable.green_on_3d, image((ImageView) bars.getChildAt(0)));
		assertTrue(find(R.id.buttonRecord).isEnabled());

		AppPrefs.toggleNoiseCancellation();
		start(RegistrationActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				RegistrationActivity.class).putExtra("REGISTRATION_STEP", 2));
		waitFor(this::promptShown);
		assertEquals(MediaRecorder.AudioSource.MIC, voiceFragment().audioRecorder.getAudioSource());
	}

	@Test
	public void samplesAreEncodedAsALaw() {
		assertEquals((byte) 0xD5, IntByteEncoder.encode(0));
		assertEquals((byte) 0x55, IntByteEncoder.encode(-1));
		assertEquals((byte) 0xFA, IntByteEncoder.encode(1000));
		assertEquals((byte) 0x7A, IntByteEncoder.encode(-1000));
		assertEquals((byte) 0xAA, IntByteEncoder.encode(32767));
		assertEquals((byte) 0x2A, IntByteEncoder.encode(-32768));
	}
}
