/*
 * Tests the registration step for an enrolled two-factor profile. It covers setting a swipe
 * pattern, which must be at least four tiles and must be confirmed, setting a PIN that must match
 * its confirmation, and checking an existing PIN. swipe turns a list of tile indices into one
 * gesture: a DOWN on the first tile, a MOVE over each following tile and an UP on the last. All
 * events carry the same time.
 */
package com.tellevia.vigodemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tellevia.vigodemo.activities.FailActivity;
import com.tellevia.vigodemo.activities.RegistrationActivity;
import com.tellevia.vigodemo.activities.SuccessActivity;
import com.tellevia.vigodemo.data.DialogueHolder;
import com.tellevia.vigodemo.ui.PatternLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PinSwipeTest extends AppTestBase {

	/** Opens the last registration step of an enrolled two-factor profile. */
	private void pinOrSwipeStep(String pin) {
		profile("lena", "CL-1", true, "en", true, pin);
		start(RegistrationActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				RegistrationActivity.class).putExtra("REGISTRATION_STEP", 3));
		pause(200);
	}

	private void swipe(int... tiles) {
		PatternLayout grid = (PatternLayout) find(R.id.layoutSwipeTiles);
		long now = SystemClock.uptimeMillis();
		int action = MotionEvent.ACTION_DOWN;
		View tile = null;
		for (int number : tiles) {
			// Tile numbers are child indices of the grid, so the order of the grid's children
			// decides which tile a number hits.
			tile = grid.getChildAt(number);
			// Touching 5 px inside each tile's top-left corner lands on that tile without reaching
			// its neighbours.
			grid.dispatchTouchEvent(MotionEvent.obtain(now, now, action, tile.getX() + 5, tile.getY() + 5, 0));
			action = MotionEvent.ACTION_MOVE;
		}
		// The UP is sent on the last tile visited; with no tiles given, tile stays null and this
		// line throws.
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, tile.getX() + 5,
				tile.getY() + 5, 0));
		settle();
	}

	@Test
	public void aSwipePatternIsEnteredTwiceThenSavedWithItsType() {
		pinOrSwipeStep(null);
		assertEquals(string(R.string.set_pattern), text(R.id.textViewRegisterPattern));
		// Three tiles are rejected as too short, and the following four-tile swipe is taken as the
		// first entry.
		swipe(0, 1, 2);
		assertEquals(string(R.string.pattern_short), toast());
		swipe(0, 1, 2, 5);
		assertEquals(string(R.string.confirm_pattern), text(R.id.textViewRegisterPattern));
		// A confirmation that differs sends the user back to setting the pattern.
		swipe(0, 3, 6, 7);
		assertEquals(string(R.string.pattern_incorrect), toast());
		assertEquals(string(R.string.set_pattern), text(R.id.textViewRegisterPattern));
		swipe(0, 1, 2, 5);
		// While confirming, a three-tile swipe is reported as incorrect, not as short.
		swipe(0, 1, 2);
		assertEquals(string(R.string.pattern_incorrect), toast());
		swipe(4, 1, 2, 5, 8);
		swipe(4, 1, 2, 5, 8);
		assertTrue(top() instanceof SuccessActivity);
		// The stored pin is the tile indices of the pattern in order, joined as digits.
		assertEquals("41258", DialogueHolder.getConfig().getPin());
		assertEquals(0, DialogueHolder.getConfig().getCredentialType());
	}

	@Test
	public void aPinMustBeGivenAndConfirmed() {
		pinOrSwipeStep(null);
		click(R.id.buttonPIN);
		click(R.id.buttonPINContinue);
		assertEquals(string(R.string.introduce_pin), toast());
		type(R.id.editTextPIN, "1234");
		type(R.id.editTextPINConfirmation, "4321");
		// The mismatch is reported as soon as the confirmation is typed, without Continue being
		// pressed, and it empties the PIN field.
		assertEquals(string(R.string.pin_not_match), toast());
		assertEquals("", text(R.id.editTextPIN));
		assertEquals(null, DialogueHolder.getConfig().getPin());
	}

	@Test
	public void aWrongPinFailsTheCheck() {
		pinOrSwipeStep("1234");
		// With a PIN already stored, neither the set nor the confirm layout shows, and the step
		// only asks for the PIN.
		assertFalse(find(R.id.linearLayoutRegistration).isShown());
		assertFalse(find(R.id.linearLayoutConfirmation).isShown());
		assertEquals("lena", text(R.id.textViewUserName));
		type(R.id.editTextPIN, "4321");
		click(R.id.buttonPINContinue);
		assertTrue(top() instanceof FailActivity);
	}
}
