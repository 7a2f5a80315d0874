package com.tellevia.vigodemo.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.tellevia.vigodemo.R;
import com.tellevia.vigodemo.SampleApplication;
import com.tellevia.vigodemo.data.DialogueHolder;
import com.tellevia.vigodemo.model.DialogueConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Fragment for entering the user name and e-mail of a new profile.
 */
public class UserDetailsFragment extends Fragment implements OnClickListener {

	public static final Pattern EMAIL_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
					+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
					+ "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

	UserDetailsListener listener;
	EditText userNameField;
	private EditText emailField;
	private String userName;
	private String email;
	DialogueConfig profile;
	/**
	 * Set by UserInfoLoadTask once the fetched values are saved to preferences. Until then
	 * submitDetails only marks a pending submit, and loads the credentials again if the last load
	 * has failed.
	 */
	boolean credentialsLoaded;
	private UserInfoLoadTask credentialsLoad;

	/**
	 * Submit user info
	 */
	public void submitDetails() {
		if (!SampleApplication.getInstance().isOnline()) { // check for networking availability
			Toast.makeText(getActivity(),
					getString(R.string.error_web_service_call),
					Toast.LENGTH_SHORT).show();
			return;
		}
		userName = ((EditText) getView().findViewById(R.id.editTextUserName))
				.getText().toString();
		email = ((EditText) getView().findViewById(R.id.editTextEmail))
				.getText().toString();
		if (!validateInputs()) {
			return;
		}
		// The visible progress bar is the pending-submit marker. UserInfoLoadTask checks it and
		// calls submitDetails again when the credentials arrive.
		if (!credentialsLoaded) {
			// wait if credentials aren't loaded
			getView().findViewById(R.id.progressBarRegisterDetails)
					.setVisibility(View.VISIBLE);
			getView().findViewById(R.id.buttonRegisterDetails).setEnabled(false);
			if (credentialsLoad.getStatus() == AsyncTask.Status.FINISHED) {
				loadCredentials(5);
			}
		} else {
			// An existing profile is reused, so a repeated submit after a failed registration does
			// not add it to DialogueHolder twice.
			if (profile == null) {
				// create the profile
				profile = new DialogueConfig(userName, email, "");
				// false means the name is already used. profile is cleared so the next submit
				// tries to create it again.
				if (!DialogueHolder.addProfile(profile)) {
					Toast.makeText(getActivity(),
							getString(R.string.profile_name_used),
							Toast.LENGTH_SHORT).show();
					userNameField.setText("");
					getView().findViewById(R.id.buttonRegisterDetails)
							.setEnabled(true);
					focusFieldDelayed(R.id.editTextUserName);
					profile = null;
					return;
				} else {
					DialogueHolder.activate(profile);
					// report the new profile creation
					Map<String, String> parameters = new HashMap<String, String>();
					parameters.put("User Name", userName);
					// Email is optional, and an empty one is left out of the tracked event.
					if(email.length() > 0) {
						parameters.put("Email", email);
					}
					SampleApplication.getInstance().getTracker().trackEvent("Profile Info", parameters);
				}
			}
			// register the profile with the Web API service
			registerClaimant();
		}
	}

	/**
	 * Register claimant through REST API
	 */
	public void registerClaimant() {
		(new RegisterClaimantTask(this)).execute();
	}

	/**
	 * Validate user info which is entered in the edit boxes.
	 */
	public boolean validateInputs() {
		// Every check runs even after one fails, so several toasts and refocus requests can follow
		// one submit. The result is false if any check fails.
		boolean isValid = true;
		if (userName.length() == 0) {
			Toast.makeText(getActivity(),
					getString(R.string.introduce_username), Toast.LENGTH_SHORT)
					.show();
			focusFieldDelayed(R.id.editTextUserName);
			isValid = false;
		}
		// Only a leading space is rejected here. Spaces elsewhere in the name are allowed.
		if(userName.startsWith(" ")) {
			Toast.makeText(getActivity(),
					getString(R.string.invalid_username), Toast.LENGTH_SHORT)
					.show();
			userNameField.setText("");
			focusFieldDelayed(R.id.editTextUserName);
			isValid = false;
		}
		// An empty email is accepted. A non-empty one must match EMAIL_PATTERN as a whole.
		if (email.length() > 0 && !EMAIL_PATTERN.matcher(email).matches()) {
			Toast.makeText(getActivity(), getString(R.string.invalid_email),
					Toast.LENGTH_SHORT).show();
			emailField.setText("");
			focusFieldDelayed(R.id.editTextEmail);
			isValid = false;
		}
		return isValid;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_user_details,
				container, false);
		rootView.findViewById(R.id.buttonRegisterDetails).setOnClickListener(
				this);
		userNameField = (EditText) rootView.findViewById(R.id.editTextUserName);
		userNameField.addTextChangedListener(new UsernameFilterWatcher(this));
		emailField = (EditText) rootView.findViewById(R.id.editTextEmail);
		// add listener to the 'Done' button of keyboard
		emailField.setOnEditorActionListener(new EditorSubmitListener(this));
		profile = DialogueHolder.getConfig();
		// check if there is a profile and we need to restore from server
		if (profile != null && profile.getClaimantId().length() == 0) {
			userNameField.setText(profile.getExternalRef());
			userNameField.setEnabled(false);
			emailField.setText(profile.getEmail());
			emailField.setEnabled(false);
			rootView.findViewById(R.id.progressBarRegisterDetails)
					.setVisibility(View.VISIBLE);
		}
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement UserDetailsListener, or attaching fails with
			// ClassCastException.
			listener = (UserDetailsListener) activity;
			// open the keyboard automatically, after a delay
			focusFieldDelayed(R.id.editTextUserName);
			// retrieve the credentials
			loadCredentials(5);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	/**
	 * Focus input field and open keyboard
	 * 
	 * @param resId id of the input field
	 */
	public void focusFieldDelayed(final int resId) {
		// This runs from onAttach before onCreateView. The 500 ms delay gives the view time to
		// exist before run() calls getView().
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				EditText field = ((EditText) getView()
						.findViewById(resId));
				field.requestFocus();
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(field, 0);
			}
		}, 500);
	}
	
	/**
	 * Retrieve credentials information with given retries
	 * @param retries number of attempts
	 */
	public void loadCredentials(int retries) {
		// The count travels as a string because the task's parameter type is String.
		credentialsLoad = new UserInfoLoadTask(this);
		credentialsLoad.execute(Integer.toString(retries));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SampleApplication.getInstance().getTracker().trackScreen("User details screen");
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buttonRegisterDetails:
			submitDetails();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment holds no reference to the detached activity.
		listener = null;
	}

}
