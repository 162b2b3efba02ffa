package com.garvirex.snapsave;

import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvirex.snapsave.model.BroadcastSnap;
import com.garvirex.snapsave.model.ReceivedSnap;
import com.garvirex.snapsave.model.Snap;
import com.garvirex.snapsave.model.Snap.ClientSnapStatus;

import java.util.Date;
import java.util.List;

/**
 * Feed list adapter. It binds each Snap to a recycled feed_item row and picks the subtitle from
 * the snap's subclass and status.
 */
public class FeedAdapter extends ArrayAdapter<Snap> {
    
    /**
     * Position whose reply indicator is left as it is while binding. At -1 no row matches, so
     * every row resets its indicator.
     */
    public int mPositionTouchedDown = -1;
    private LayoutInflater mInflater;
    private List<Snap> mSnaps;
    private Context mContext;
    
    public FeedAdapter(Context context, int resource, List<Snap> snaps) {
        super(context, resource, snaps);
        mSnaps = snaps;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.feed_item, parent, false);
        }
        // A null entry leaves the recycled row exactly as it was last bound.
        Snap snap = mSnaps.get(position);
        
        if (snap != null) {
            view.findViewById(R.id.progress).setVisibility(View.GONE);
            View replyTapIndicator = view.findViewById(R.id.reply_tap_indicator);
            // Recycled rows can carry an animation from another position, so it is cleared here.
            // Only the touched row keeps its animation.
            if (position != mPositionTouchedDown) {
                replyTapIndicator.clearAnimation();
                replyTapIndicator.setVisibility(View.VISIBLE);
            }
            initText(view, snap);
            initIcon(view, snap);
        }
        return view;
    }

    // Returns relative text span, with a "moments ago" label if time is less
    // than a minute away

    public String getRelativeTimeSpan(long timestamp) {
        Long now = new Date().getTime();
        String relativeTimeSpan = (DateUtils.getRelativeTimeSpanString(timestamp, now,
                DateUtils.MINUTE_IN_MILLIS)).toString();
        // Spans are rounded to whole minutes, so anything under a minute away in either direction
        // reads as zero minutes. For example, a timestamp 30 s ago gives "0 minutes ago", which
        // becomes the moments_ago label.
        if (relativeTimeSpan.equals("0 minutes ago") || relativeTimeSpan.equals("in 0 minutes")) {
            relativeTimeSpan = getContext().getString(R.string.moments_ago);
        }
        return relativeTimeSpan;
    }

    /**
     * A switch on a null status throws NullPointerException, so callers check for null first.
     */
    private int getStatusResource(ClientSnapStatus statusMessage) {
        // Statuses with no case below fall back to the double-tap-reply prompt.
        int statusStringId = R.string.double_tap_reply;
        switch (statusMessage) {
            case FAILED:
                statusStringId = R.string.tap_to_retry;
                break;
            case SENDING:
                statusStringId = R.string.sending;
                break;
            case SENT:
                statusStringId = R.string.sent;
                break;
            case DELIVERED:
                statusStringId = R.string.delivered;
                break;
            case PENDING:
                statusStringId = R.string.pending;
                break;
            case SENT_AND_OPENED:
                statusStringId = R.string.opened;
                break;
            case SENT_AND_SCREENSHOTTED:
                statusStringId = R.string.screenshot;
                break;
            case UNVIEWED_AND_LOAD_STATE_TBD:
            case UNVIEWED_AND_UNLOADED:
                statusStringId = R.string.tap_to_load;
                break;
            case UNVIEWED_AND_LOADED:
                statusStringId = R.string.press_to_view;
                break;
            case LOADING:
                statusStringId = R.string.feed_loading;
                break;
            case FRIEND_REQUEST:
                statusStringId = R.string.added_friend;
                break;
        }
        return statusStringId;
    }
    
    private void initText(View view, Snap snap) {
        TextView title = (TextView)view.findViewById(R.id.title);
        TextView status = (TextView)view.findViewById(R.id.status);
        TextView timer = (TextView)view.findViewById(R.id.feed_item_timer);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);
        
        // The title is parsed as HTML, so markup in it renders instead of showing literally.
        title.setText(Html.fromHtml(snap.getTitle()));
        // Set subtitle text with time and status
        String result = getRelativeTimeSpan(snap.getTimestamp());
        if (snap.getStatus() != null) {
            if (snap instanceof BroadcastSnap
                    && snap.getStatus() == ClientSnapStatus.RECEIVED_AND_VIEWED) {
                result += " - " + ((BroadcastSnap)snap).getActionText();
            } else {
                String subtitle = getContext().getResources().getText(
                        getStatusResource(snap.getStatus())).toString();
                // A received snap viewed elsewhere, with no media here, replaces its status text.
                if (snap instanceof ReceivedSnap && !((ReceivedSnap)snap).isLoaded() && ((ReceivedSnap)snap).hasBeenViewed()) {
                    subtitle = "Already viewed in official app";
                }
                result += " - " + subtitle;
            }
        } else if (snap instanceof BroadcastSnap) {
            result += " - " + ((BroadcastSnap)snap).getActionText();
        } else {
            result += " - " + getContext().getResources().getText(R.string.double_tap_reply).toString();
        }
        status.setText(result);
        // Cleared first because rows are recycled. Only a running timer with time left fills it
        // again.
        timer.setText("");
        if (snap instanceof ReceivedSnap) {
            ReceivedSnap receivedSnap = (ReceivedSnap)snap;
            double displayTime = receivedSnap.getTimeLeft();
            if (receivedSnap.isTimerRunning() && displayTime > 0) {
                timer.setText(receivedSnap.getTimeLeftString());
            }
            
            // The progress bar is touched here only for received snaps. getView has already hidden
            // it for every row.
            if (receivedSnap.isLoading()) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }
    
    private void initIcon(View view, Snap snap) {
        ImageView icon = (ImageView)view.findViewById(R.id.icon);
        icon.setImageResource(snap.getIconResource());
    }
}
