/*
 * Shows the terms-of-service text in a scrollable text view, with a header back button that
 * behaves like the system back key.
 */
package com.weibo.messenger.view;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weibo.messenger.R;

/**
 * sina用户协议服务条款
 */

public class ViewSinaprotocalActivity extends AbstractView {

	private TextView mSinaprotocalTextView;
	private ImageView mBackImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.viewsinaprotocal);
		
		mSinaprotocalTextView = (TextView)findViewById(R.id.tv_sinaprotocal);
		
		// The movement method lets a plain TextView scroll its own long text without an enclosing
		// ScrollView.
		mSinaprotocalTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
		
		mBackImageView = (ImageView)findViewById(R.id.bt_left);
		
		mBackImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				//回退
				onBackPressed();
				
			}
		});
	}

	@Override
    public boolean onSearchRequested() {
        // Returning false keeps the search key from opening search here.
        return false;
    }
}
