/*
 * Supplies the introduction pages to the pager. For each position it inflates a fresh page, sets
 * its image and its HTML-formatted title from the two arrays, and adds the page to the container;
 * destroyItem removes that page view again.
 */
package com.tellevia.vigodemo.activities;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellevia.vigodemo.R;

class IntroductionPagerAdapter extends PagerAdapter {
	final IntroductionActivity activity;
	int[] imageResIds;
	int[] titleResIds;

	public IntroductionPagerAdapter(IntroductionActivity introductionActivity,
			int[] imageResIds, int[] titleResIds) {
		this.activity = introductionActivity;
		this.imageResIds = imageResIds;
		this.titleResIds = titleResIds;
	}

	@Override
	public int getCount() {
		// The page count comes from the image array alone, so a shorter title array would throw at
		// the positions it lacks.
		return imageResIds.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View page = inflater.inflate(R.layout.introduction_page, null);
		((ImageView) page
				.findViewById(R.id.ImageViewIntroductionStep))
				.setImageResource(imageResIds[position]);
		((TextView) page
				.findViewById(R.id.TextViewIntroductionStep))
				.setText(Html.fromHtml(activity
						.getString(titleResIds[position])));
		container.addView(page, 0);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		// instantiateItem returns the page view itself as the key object, so an identity
		// comparison matches a view to its page.
		return view == ((View) o);
	}

	@Override
	public Parcelable saveState() {
		return null;
	}
}
