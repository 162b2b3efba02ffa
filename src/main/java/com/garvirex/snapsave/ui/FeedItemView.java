/*
 * A feed row view that inflates the feed_item layout into itself. Only when isInEditMode is true,
 * as in a layout editor preview, it fills the icon, title and status with placeholder content and
 * makes the add-friend button visible.
 */
package com.garvirex.snapsave.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvirex.snapsave.R;

public class FeedItemView extends RelativeLayout {
	
	public FeedItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.feed_item, this, true);
		
		if (isInEditMode()) {
			((ImageView) findViewById(R.id.icon)).setBackgroundResource(R.drawable.aa_feed_icon_unopened_video);
			((TextView) findViewById(R.id.title)).setText("Alex Sample");
			((TextView) findViewById(R.id.status)).setText("12 minutes ago");
			findViewById(R.id.add_friend_button).setVisibility(View.VISIBLE);
		}
	}
}
