package com.tellevia.vigodemo.fragment;

/**
 * This interface must be implemented by activities that contain this
 * fragment to allow an interaction in this fragment to be communicated
 * to the activity.
 */
public interface UserDetailsListener {
    /**
     * Called after the claimant id is stored and the profile is made current.
     */
    public void onRegistrationCompleted();
}
