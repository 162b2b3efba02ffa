/*
 * Backs a sticky-header list where the user picks friends and story groups to send to. The rows
 * shown come from mFilteredFriendList, which starts as the list passed in and is later replaced by
 * FriendFilter results or by notifyForJustAddedFriend; getCount, getItem, getView, getHeaderView
 * and getHeaderId all index that one list, so rows and headers stay aligned. Friend check state is
 * read and written through FriendCheckedCallback, while story group state is kept on each
 * StoryGroup and announced on the event bus. A non-empty search looks through the user's friend
 * list, and an empty one restores the list taken at construction.
 */
package com.garvirex.snapsave;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.garvirex.snapsave.model.Friend;
import com.garvirex.snapsave.model.StoryGroup;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.util.FriendSectionizer;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.StoryGroupAddedEvent;
import com.garvirex.snapsave.util.eventbus.StoryGroupRemovedEvent;

import java.util.ArrayList;
import java.util.List;

public class SendToAdapter extends ArrayAdapter<Object> implements StickyListHeadersAdapter {
	/**
	 * Copy of the constructor list. It is returned for an empty query and prepended to when a
	 * friend is added.
	 */
	private List<Object> mUnfilteredFriendList;
	/**
	 * The list being displayed. Every position the list view passes in indexes this list.
	 */
	private List<Object> mFilteredFriendList;
	/**
	 * Search source for non-empty queries: the current user's friends, read once here. It holds
	 * only Friend objects, which is why the filter can cast every element.
	 */
	private List<Object> mUnfilteredNonRedundantSendToList;
	private FriendCheckedCallback mFriendCheckedCallback;
	private LayoutInflater mInflater;
	private Filter mFriendFilter;
	private Context mContext;
	private Friend.FriendListSectionizer mSectionizer;
	
	public SendToAdapter(Context context, int resourceId, ArrayList<Object> objects, Friend.FriendListSectionizer sectionizer, FriendCheckedCallback callback) {
		super(context, resourceId, objects);
		mFilteredFriendList = objects;
		// ArrayList.clone gives a separate list, so adding to mUnfilteredFriendList does not
		// change the list held by the superclass.
		mUnfilteredFriendList = (List)objects.clone();
		mUnfilteredNonRedundantSendToList = (List)User.getInstanceUnsafe().getFriends();
		mInflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		mContext = context;
		mSectionizer = sectionizer;
		mFriendCheckedCallback = callback;
	}
	
	private class FriendFilter extends Filter {
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Filter calls this on the UI thread, so the list can be swapped and redrawn here.
			mFilteredFriendList = (List)results.values;
			notifyDataSetChanged();
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			List<Object> socialMediaFriends = getFilteredResults(constraint.toString());
			FilterResults results = new FilterResults();
			results.values = socialMediaFriends;
			return results;
		}
		
		/**
		 * Prefix match on username or display name, case-insensitive, skipping blocked friends.
		 * For example, "al" matches username "alex" and display name "Alice". The exact-username
		 * test is case-sensitive, so typing "Al" when a friend "al" exists lists "al" and also
		 * offers "Al" as a suggestion.
		 */
		private List<Object> getFilteredResults(String constraint) {
			List<Object> newSocialMediaList;
			if (constraint != null && constraint.length() != 0) {
				newSocialMediaList = new ArrayList<Object>();
				boolean usernameAlreadyInList = false;
				for (Object o : mUnfilteredNonRedundantSendToList) {
					Friend friend = (Friend)o; 
					// Blocked friends are checked here too, so typing a blocked friend's exact
					// username offers no suggestion.
					if (constraint.equals(friend.getUsername())) {
						usernameAlreadyInList = true;
					}
					
					if (!friend.isBlocked() && (friend.getUsername().toUpperCase().startsWith(constraint.toUpperCase()) || friend.getDisplayName().toUpperCase().startsWith(constraint.toUpperCase()))) {
						newSocialMediaList.add(friend);
					}
				}
				// Offer the typed text as a new friend when no username matches it exactly
				if (!usernameAlreadyInList) {
					Friend suggestedFriend = new Friend(constraint.toString(), User.getInstanceUnsafe());
					suggestedFriend.setFriendAsSuggestion(true);
					newSocialMediaList.add(suggestedFriend);
				}
			} else {
				// Returns the unfiltered list itself, so afterwards the displayed list and
				// mUnfilteredFriendList are the same object.
				newSocialMediaList = mUnfilteredFriendList;
			}
			return newSocialMediaList;
		}
	}
	
	@Override
	public android.widget.Filter getFilter() {
		// Created on first request and reused for later searches.
		if (mFriendFilter == null) {
			mFriendFilter = new FriendFilter();
		}
		return mFriendFilter;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Recycled rows keep the text and checkbox state of their previous item, so both are reset
		// below for every call.
		if (view == null)
			view = mInflater.inflate(R.layout.send_to_item, parent, false);

		Object object = mFilteredFriendList.get(position);
		if (object != null) {
			initText(view, object);
			initCheckbox(view, object);
		}
		
		return view;
	}
	
	private void initText(final View view, final Object object) {
		TextView text = (TextView)view.findViewById(R.id.name);	

		if (text != null) {
			// Both the pending and accepted branches prefer the display name. Only accepted
			// friends whose username equals the current user's also get the "me" hint appended.
			if (object instanceof Friend) {
				Friend friend = (Friend)object;
				
				if (friend.hasUsername()) {
					if (friend.isPending()) {
						if (friend.hasDisplayName()) {
							text.setText(friend.getDisplayName());
						} else {
							text.setText(friend.getUsername());
						}
					} else {
						if (friend.hasDisplayName()) {
							text.setText(friend.getDisplayName());
						} else {
							text.setText(friend.getUsername());
						}
						
						User user = User.getInstanceUnsafe();
						if (friend.getUsername().equals(user.getUsername())) {
							text.append(getContext().getString(R.string.me_hint));
						}
					}
				}
			} else {
				StoryGroup storyGroup = (StoryGroup)object;
				text.setText(storyGroup.getDisplayName());
			}		
		}
	}
	
	private void initCheckbox(final View view, final Object object) {
		CheckBox checkboxGolden = (CheckBox)view.findViewById(R.id.golden_checkbox);
		CheckBox checkbox = (CheckBox)view.findViewById(R.id.checkbox);
		
		// The golden checkbox is used only for friends that are both best and stub. After the
		// swap, checkbox refers to the golden one, and every other row hides the golden box
		// instead.
		if (object instanceof Friend && ((Friend)object).isBest() && ((Friend)object).isStub()) {
			checkbox.setVisibility(View.GONE);
			checkbox = checkboxGolden;
		} else {
			checkboxGolden.setVisibility(View.GONE);
		}
		
		if (checkbox != null) {
			checkbox.setVisibility(View.VISIBLE);
			// The listener is removed before setChecked, because setting the restored state on a
			// recycled row would otherwise fire the listener of the item that row showed before.
			checkbox.setOnCheckedChangeListener(null);
			
			if ((object instanceof Friend && mFriendCheckedCallback.getFriendIsChecked((Friend)object)) || (object instanceof StoryGroup && ((StoryGroup)object).isChecked())) {
				checkbox.setChecked(true);
			} else {
				checkbox.setChecked(false);
			}
			
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
					if (object instanceof Friend) {
						if (isChecked) {
							mFriendCheckedCallback.setFriendChecked((Friend)object);
						} else {
							mFriendCheckedCallback.setFriendUnchecked((Friend)object);
						}
					} else {
						// The story group is checked and the event posted at once, whether or not
						// the dialog appears. Pressing Cancel unchecks the box, which runs this
						// listener again with isChecked false, undoing the check and posting a
						// removed event.
						if (isChecked) {
							final User u = User.getInstanceUnsafe();
							if (!u.shouldNeverShowPostDialog()) {
								AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
								final View dialogLayout = LayoutInflater.from(getContext()).inflate(R.layout.post_story_dialog, null);
								CheckBox neverShowAgainCheckbox = (CheckBox)dialogLayout.findViewById(R.id.never_show_again_checkbox);
								neverShowAgainCheckbox.setText(getContext().getString(R.string.never_show_again));
								
								builder.setView(dialogLayout).setTitle(R.string.add_to_your_story).setMessage(R.string.add_to_your_story_explanation)
										.setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										CheckBox checkbox = (CheckBox)view.findViewById(R.id.checkbox);
										checkbox.setChecked(false);
									}
								}).setPositiveButton(getContext().getString(R.string.add), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Reads the dialog's checkbox when Add is pressed, so the
										// user's choice is stored only on Add, never on Cancel.
										CheckBox neverShowAgainCheckbox = (CheckBox)dialogLayout.findViewById(R.id.never_show_again_checkbox);
										User.getInstanceUnsafe().setNeverShowPostStoryDialog(neverShowAgainCheckbox.isChecked());
									}
								});

								AlertDialog dialog = builder.create();
								dialog.show();
							}
							
							StoryGroup storyGroup = (StoryGroup)object;
							storyGroup.check();
							BusProvider.getInstance().post(new StoryGroupAddedEvent(storyGroup));
						} else {
							StoryGroup storyGroup = (StoryGroup)object;
							storyGroup.uncheck();
							BusProvider.getInstance().post(new StoryGroupRemovedEvent(storyGroup));
						}
					}
				}
			});
		}
	}

	/**
	 * Turns a suggestion into a normal, just-added friend at the top of the unfiltered list. No
	 * redraw happens here, so it only appears once that list is displayed again.
	 */
	private void addSuggestedFriendToSendToList(Friend friend) {
		friend.setJustAdded(true);
		friend.setFriendAsSuggestion(false);
		mUnfilteredFriendList.add(0, friend);
	}
	
	/**
	 * Lets the owner keep friend selection outside the adapter. getView queries it every time a
	 * row is rebound.
	 */
	public static interface FriendCheckedCallback {
	    public void setFriendChecked(Friend friend);
	    public void setFriendUnchecked(Friend friend);
	    public boolean getFriendIsChecked(Friend friend);
	}
	
	/**
	 * Caches the header TextView in the view's tag so recycled headers skip findViewById.
	 */
	class HeaderViewHolder {
	    TextView text;
	}
	
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
	    HeaderViewHolder holder;
	    if (convertView == null) {
	        holder = new HeaderViewHolder();
	        convertView = mInflater.inflate(R.layout.header, parent, false);	
	        holder.text = (TextView)convertView.findViewById(R.id.text);
	        convertView.setTag(holder);
	    } else {
	        holder = (HeaderViewHolder)convertView.getTag();
	    }

	    Object obj = mFilteredFriendList.get(position);
		if (obj instanceof Friend) {
			Friend friend = (Friend)obj;
			// The section depends on both the friend and its position in the displayed list, and
			// the sectionizer turns that section into the title shown.
			FriendSectionizer.FriendSection friendSection = mSectionizer.getFriendSectionForItem(friend, position);
		    String headerText = mSectionizer.getSectionTitleSafe(friendSection, friend, mContext);
		    holder.text.setText(headerText);
		    
		    // The DEFAULT section replaces the title with the "me" string. Every branch sets a
		    // colour because a recycled header may still carry the blocked colour.
		    if (friendSection == FriendSectionizer.FriendSection.DEFAULT) {
		    	TextView textView = (TextView)convertView.findViewById(R.id.text);
		    	textView.setText(R.string.me);
		    	textView.setTextColor(Color.argb(255, 157, 116, 203));
		    } else if (friendSection == FriendSectionizer.FriendSection.BLOCKED) {
				TextView textView = (TextView)convertView.findViewById(R.id.text);
				textView.setTextColor(Color.argb(255, 148, 0, 56));
			} else {
				TextView textView = (TextView)convertView.findViewById(R.id.text);
				textView.setTextColor(Color.argb(255, 157, 116, 203));
			}
		} else {
			holder.text.setText(getContext().getString(R.string.story_group_title));
			holder.text.setTextColor(Color.argb(255, 157, 116, 203));
		}
	    
	    return convertView;     
	}

	@Override
	public long getHeaderId(int position) {
		// Rows whose section titles hash equally share a header, so neighbouring friends in one
		// section show a single header. All story groups share the one story group title id.
		long headerId = 0;
		Object obj = mFilteredFriendList.get(position);
		if (obj instanceof Friend) {
			Friend friend = (Friend)obj;
			FriendSectionizer.FriendSection friendSection = mSectionizer.getFriendSectionForItem(friend, position);
			headerId = mSectionizer.getSectionTitleSafe(friendSection, friend, mContext).hashCode();
		} else {
			headerId = getContext().getString(R.string.story_group_title).hashCode();
		}		

	    return headerId;  
	}
	
	@Override
	public int getCount() {
		return mFilteredFriendList.size();
	}

	@Override
	public Object getItem(int position) {
		return mFilteredFriendList.get(position);
	}

	/**
	 * Returns the live displayed list, not a copy.
	 */
	public List<Object> getFilteredFriendList() {
		return mFilteredFriendList;
	}

	/**
	 * Prepends the friend and shows the full list again, which drops any active search results.
	 */
	public void notifyForJustAddedFriend(Friend justAddedFriend) {
		mUnfilteredFriendList.add(0, justAddedFriend);
		mFilteredFriendList = mUnfilteredFriendList;
		notifyDataSetChanged();
	}	
}
