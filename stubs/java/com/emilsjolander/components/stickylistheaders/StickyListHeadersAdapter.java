// Stand-in for the StickyListHeaders library's adapter interface
// (com.emilsjolander.components.stickylistheaders), which no package registry serves.
package com.emilsjolander.components.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A list adapter whose rows belong to sections. Neighbouring rows with the same header id share
 * one header.
 */
public interface StickyListHeadersAdapter extends ListAdapter {

    View getHeaderView(int position, View convertView, ViewGroup parent);

    long getHeaderId(int position);
}
