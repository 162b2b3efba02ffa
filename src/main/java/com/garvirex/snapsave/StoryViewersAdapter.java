package com.garvirex.snapsave;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garvirex.snapsave.model.StoryNote;

import java.util.List;

/**
 * Shows one row per StoryNote with the viewer's name.
 */
public class StoryViewersAdapter extends ArrayAdapter<StoryNote> {
	private List<StoryNote> mViewers;
	private Context mContext;
	
	public StoryViewersAdapter(Context context, int resource, List<StoryNote> viewers) {
		super(context, resource, viewers);
		for(StoryNote storyNote : viewers) {
            // Logs every viewer once when the adapter is built.
            Timber.d("storyViewer = %s", storyNote.getViewer());
		}
		
		// This is the same list given to super. Positions the ArrayAdapter hands to getView index
		// it directly.
		mViewers = viewers;
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View row = convertView;

		// A recycled row already carries its ViewHolder in its tag, so only new rows are inflated.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.story_viewers_item, parent, false);

			// Cache our views so that they don't have to be found again (and wasted computing power).
			holder = new ViewHolder();
			holder.text = (TextView) row.findViewById(R.id.story_viewer_name);

			// Tag our cache onto it.
			row.setTag(holder);
		} else {
			// If the view already exists, just grab the ViewHolder's data.
			holder = (ViewHolder) row.getTag();
		}
		
		// Put the data into the views.
		holder.text.setText(mViewers.get(position).getViewer());

		return (row);
	}

	class ViewHolder {
		TextView	text;
	}
}
