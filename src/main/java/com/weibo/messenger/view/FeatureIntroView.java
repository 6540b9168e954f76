/*
 * Steps through a fixed array of drawables with a single index. Tapping the picture or the button
 * runs the same listener, which shows the next page or closes the screen on the last one.
 */
package com.weibo.messenger.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.weibo.messenger.R;

/**
 * The feature introduction: one picture a page, the button goes to the next and closes the
 * screen after the last. Opened by the main frame once for each new version (State 52, which
 * StringUtil.isFeatureShow decides) and from the about page at any time.
 */
public class FeatureIntroView extends AbstractView {

	private static final int[] PAGES = { R.drawable.feature_1, R.drawable.feature_2,
			R.drawable.feature_3, R.drawable.feature_4, R.drawable.feature_5 };

	/**
	 * Starts at 0 and is never saved, so a recreated activity begins again at the first page.
	 */
	private int mPage = 0;
	private ImageView mPageIV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_feature);

		mPageIV = (ImageView) findViewById(R.id.iv_guide);
		Button nextBT = (Button) findViewById(R.id.btn_nextstep);
		View.OnClickListener next = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With five pages, a tap on index 4 finds 5 not below 5, so the screen finishes.
				if (mPage + 1 < PAGES.length) {
					mPage++;
					mPageIV.setImageResource(PAGES[mPage]);
				} else {
					finish();
				}
			}
		};
		mPageIV.setImageResource(PAGES[mPage]);
		mPageIV.setOnClickListener(next);
		nextBT.setOnClickListener(next);
	}
}
