/*
 * Shows the introduction as a swipeable pager of five pages, each an image with a title. A line
 * indicator follows the current page, and a button moves on to registration.
 */
package com.tellevia.vigodemo.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.viewpagerindicator.LinePageIndicator;
import com.tellevia.vigodemo.R;
import com.tellevia.vigodemo.SampleApplication;

/**
 * Shows registration infographics.
 */
public class IntroductionActivity extends TopActivity {
	/**
	 * Paired by index with titleResIds, so both arrays must keep the same length. The adapter
	 * counts pages from this array and reads titles at the same positions.
	 */
	private int[] imageResIds = new int[] { R.drawable.screenshot_1,
			R.drawable.screenshot_2, R.drawable.screenshot_3,
			R.drawable.screenshot_4, R.drawable.screenshot_5 };
	private int[] titleResIds = new int[] { R.string.registration_1,
			R.string.registration_2, R.string.registration_3,
			R.string.registration_4, R.string.registration_5 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduction);
		SampleApplication.getInstance().getTracker()
				.trackScreen("Introduction Screen");
		findViewById(R.id.button)
				.setOnClickListener(new IntroductionButtonListener(this));
		IntroductionPagerAdapter adapter = new IntroductionPagerAdapter(this,
				imageResIds, titleResIds);
		final ViewPager pager = (ViewPager) findViewById(R.id.viewPagerIntroduction);
		pager.setAdapter(adapter);
		LinePageIndicator titleIndicator = (LinePageIndicator) findViewById(R.id.titles);
		titleIndicator.setViewPager(pager);
		// Page transformers need API 11, so older devices keep the plain slide transition.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// make the pages shrink down towards the sides
			pager.setPageTransformer(true, new IntroductionPageTransformer(this));
		}
	}

}
