/*
 * A friend list row that inflates my_friends_item into itself. Only in edit mode, it fills the
 * name and secondary text with placeholders and shows the add-friend button so a layout preview
 * looks populated.
 */
package com.garvirex.snapsave.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvirex.snapsave.R;

public class FriendItemView extends RelativeLayout {

	public FriendItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.my_friends_item, this, true);

		if (isInEditMode()) {
			((TextView) findViewById(R.id.name)).setText("Alex Sample");
			((TextView) findViewById(R.id.secondary_text)).setText("alexsample");

			findViewById(R.id.add_friend_button).setVisibility(View.VISIBLE);
		}
	}
}
