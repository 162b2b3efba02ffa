// Stand-in for the StickyListHeaders library's list view
// (com.emilsjolander.components.stickylistheaders), which no package registry serves. Written
// for this app: a ListView that shows each section's header above the section's first row and
// keeps the header of the top row pinned while its section scrolls.
package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list with section headers. A row starts a section when its header id differs from the row
 * above; such a row is shown under its header. The header of the topmost row is drawn pinned at
 * the top, and the next section's header pushes it up as it arrives. Item click listeners get
 * the adapter's own row view.
 */
public class StickyListHeadersListView extends ListView {

    private StickyListHeadersAdapter mStickyAdapter;
    private View mStickyHeader;
    private long mStickyHeaderId;
    private boolean mStickyHeaderStale = true;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mStickyHeaderStale = true;
        }

        @Override
        public void onInvalidated() {
            mStickyHeaderStale = true;
        }
    };

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mStickyAdapter != null) {
            mStickyAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mStickyHeaderStale = true;
        if (adapter instanceof StickyListHeadersAdapter) {
            mStickyAdapter = (StickyListHeadersAdapter) adapter;
            mStickyAdapter.registerDataSetObserver(mDataSetObserver);
            super.setAdapter(new SectionedAdapter(mStickyAdapter));
        } else {
            mStickyAdapter = null;
            super.setAdapter(adapter);
        }
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        if (listener == null) {
            super.setOnItemClickListener(null);
            return;
        }
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                View rowView = view instanceof SectionRow ? ((SectionRow) view).mItem : view;
                listener.onItemClick(parent, rowView, position, id);
            }
        });
    }

    private boolean startsSection(int position) {
        return position == 0
                || mStickyAdapter.getHeaderId(position) != mStickyAdapter.getHeaderId(position - 1);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mStickyAdapter == null || getChildCount() == 0) {
            return;
        }
        int position = getFirstVisiblePosition() - getHeaderViewsCount();
        if (position < 0 || position >= mStickyAdapter.getCount()) {
            return;
        }
        // A section's first row sitting at the top edge already shows its own header there.
        if (startsSection(position) && getChildAt(0).getTop() >= getPaddingTop()) {
            return;
        }

        long headerId = mStickyAdapter.getHeaderId(position);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (mStickyHeaderStale || mStickyHeader == null || headerId != mStickyHeaderId
                || mStickyHeader.getWidth() != width) {
            mStickyHeader = mStickyAdapter.getHeaderView(position, mStickyHeader, this);
            mStickyHeaderId = headerId;
            mStickyHeaderStale = false;
            ViewGroup.LayoutParams params = mStickyHeader.getLayoutParams();
            int heightSpec = params != null && params.height > 0
                    ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            mStickyHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            mStickyHeader.layout(0, 0, width, mStickyHeader.getMeasuredHeight());
        }

        // The next section's header pushes the pinned one up once it reaches it.
        int headerHeight = mStickyHeader.getHeight();
        int offset = 0;
        for (int i = 1; i < getChildCount() && position + i < mStickyAdapter.getCount(); i++) {
            int top = getChildAt(i).getTop() - getPaddingTop();
            if (top >= headerHeight) {
                break;
            }
            if (startsSection(position + i)) {
                offset = top - headerHeight;
                break;
            }
        }

        int saveCount = canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width,
                getPaddingTop() + headerHeight);
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        mStickyHeader.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    /**
     * One list row: the section header (hidden unless the row starts a section) above the
     * adapter's row view. Both are kept for reuse.
     */
    private static class SectionRow extends LinearLayout {

        View mHeader;
        View mItem;

        SectionRow(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        void setItem(View item) {
            if (item != mItem) {
                if (mItem != null) {
                    removeView(mItem);
                }
                detachFromParent(item);
                addView(item);
                mItem = item;
            }
        }

        void showHeader(View header) {
            if (header != mHeader) {
                if (mHeader != null) {
                    removeView(mHeader);
                }
                detachFromParent(header);
                addView(header, 0);
                mHeader = header;
            }
            header.setVisibility(VISIBLE);
        }

        void hideHeader() {
            if (mHeader != null) {
                mHeader.setVisibility(GONE);
            }
        }

        private static void detachFromParent(View view) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }

    /**
     * Hands everything on to the app's adapter and puts each of its rows in a SectionRow.
     */
    private class SectionedAdapter implements ListAdapter, Filterable {

        private final StickyListHeadersAdapter mAdapter;

        SectionedAdapter(StickyListHeadersAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SectionRow row = convertView instanceof SectionRow
                    ? (SectionRow) convertView : new SectionRow(getContext());
            row.setItem(mAdapter.getView(position, row.mItem, StickyListHeadersListView.this));
            if (startsSection(position)) {
                row.showHeader(mAdapter.getHeaderView(position, row.mHeader, StickyListHeadersListView.this));
            } else {
                row.hideHeader();
            }
            return row;
        }

        @Override
        public Filter getFilter() {
            return mAdapter instanceof Filterable ? ((Filterable) mAdapter).getFilter() : null;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
