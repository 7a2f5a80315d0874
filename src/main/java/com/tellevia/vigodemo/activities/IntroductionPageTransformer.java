package com.tellevia.vigodemo.activities;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class IntroductionPageTransformer implements ViewPager.PageTransformer {
	final IntroductionActivity activity;

	IntroductionPageTransformer(IntroductionActivity introductionActivity) {
		this.activity = introductionActivity;
	}

	@Override
	public void transformPage(View view, float position) {

		int pageWidth = view.getWidth();
		int pageHeight = view.getHeight();

		// Pages beyond one page width on either side are hidden with alpha 0.
		if (position < -1.0f) { // [-Infinity,-1)
			// This page is way off-screen to the left.
			view.setAlpha(0f);
		} else if (position <= 1.0f) { // [-1,1]
			// Modify the default slide transition to shrink the page as well
			float scaleFactor = Math.max(0.85f, 1 - Math.abs(position));
			// The translation pulls a shrunk page back toward the centre. Example: 1000 x 1600 at
			// scale 0.85 gives horzMargin 75, vertMargin 120 and a translation of 15 toward the
			// middle.
			float vertMargin = pageHeight * (1 - scaleFactor) / 2;
			float horzMargin = pageWidth * (1 - scaleFactor) / 2;
			if (position < 0) {
				view.setTranslationX(horzMargin - vertMargin / 2);
			} else {
				view.setTranslationX(-horzMargin + vertMargin / 2);
			}
			// Scale the page down (between 0.85 and 1)
			view.setScaleX(scaleFactor);
			view.setScaleY(scaleFactor);
			// Alpha runs from 0.5 at scale 0.85 to 1 at scale 1. Example: position 0.1 gives scale
			// 0.9 and alpha about 0.67.
			float scaleRange = 1.0f - 0.85f;
			float minAlpha = 0.5f;
			// Fade the page relative to its size.
			view.setAlpha(minAlpha + (((scaleFactor - 0.85f) / scaleRange)) * (1 - minAlpha));
		} else { // (1,+Infinity]
			// This page is way off-screen to the right.
			view.setAlpha(0f);
		}
	}
}
