package com.garvirex.snapsave.util;

import android.content.Context;

import com.garvirex.snapsave.R;

/**
 * Sorts the rows of a friend list into sections for its sticky headers. Subclasses pick the
 * section of each row; the title comes from the section, and rows whose titles are equal share
 * one header.
 */
public abstract class FriendSectionizer<T> {

    public enum FriendSection {
        ME(R.string.me),
        BEST_FRIENDS(R.string.section_best_friends),
        RECENTS(R.string.section_recents),
        RECENT_UPDATES(R.string.section_recent_updates),
        DEFAULT(R.string.section_friends),
        BLOCKED(R.string.section_blocked),
        FRIENDS_WHO_ADDED_ME(R.string.section_added_me),
        ON_SNAPCHAT(R.string.section_on_snapsave),
        INVITE(R.string.section_invite),
        ALPHABETICAL(R.string.section_all);

        private final int mTitleResId;

        FriendSection(int titleResId) {
            mTitleResId = titleResId;
        }
    }

    public abstract FriendSection getFriendSectionForItem(T item, int position);

    /**
     * Never null, since the title's hash is used as the header id: a missing section or title
     * gives "".
     */
    public String getSectionTitleSafe(FriendSection section, T item, Context context) {
        String title = section == null ? null : getSectionTitle(section, item, context);
        return title == null ? "" : title;
    }

    /**
     * The section's own title. Subclasses may give a title per item, such as its first letter.
     */
    protected String getSectionTitle(FriendSection section, T item, Context context) {
        return context.getString(section.mTitleResId);
    }
}
