/*
 * Looks up, adds, removes, blocks and renames friends by username, working directly on the lists a
 * User returns: friends, requests, contacts on Snapchat, bests and recents. Changes therefore
 * appear in the User's own state. Lookups use exact, case-sensitive username equality, while
 * List.remove depends on how Friend defines equals.
 */
package com.garvirex.snapsave.util;

import com.garvirex.snapsave.model.Friend;
import com.garvirex.snapsave.model.User;

import java.util.List;

public class FriendUtils {

	/**
	 * Returns the first friend with a matching username; if none matches, it returns a new Friend
	 * that is not added to any list.
	 */
	public static Friend getFriendFromUsername(String username, User userObject){
		List<Friend> friends = userObject.getFriends();
		for (Friend friend : friends) {
			if (friend.getUsername().equals(username)) {
				return friend;
			}
		}
		
		return new Friend(username, userObject);
	}
	
	/**
	 * If the user is null or no friend matches, the username is returned unchanged; otherwise the
	 * first match's safe display name is returned.
	 */
	public static String getDisplayNameFromUsername(String username, User userObject){
		if (userObject != null) {
			List<Friend> friends = userObject.getFriends();
			for (Friend friend : friends) {
				if (friend.getUsername().equals(username)) {
					username = friend.getDisplayNameSafe();
					break;
				}
			}
		}
		return username;
	}

	public static boolean isFriendsWith(String username, User userObject) {
		List<Friend> friends = userObject.getFriends();
		for (Friend friend : friends) {
			if (friend.getUsername().equals(username)) {
				return true;
			}
		}
		return false;
	}

	public static void addFriend(String username, String displayName, User userObject) {
		Friend friendToAdd = new Friend(username, userObject);
		List<Friend> requests = userObject.getRequests();
		List<Friend> friends = userObject.getFriends();
		// Any existing entry is removed from all three lists before appending, so the friend
		// appears once, at the end of friends, with the new display name.
		requests.remove(friendToAdd);
		List<Friend> contactsOnSnapchat = userObject.getContactsOnSnapchat();
		contactsOnSnapchat.remove(friendToAdd);
		friends.remove(friendToAdd);
		friendToAdd.setDisplayName(displayName, userObject);
		friends.add(friendToAdd);
	}
	
	/**
	 * Appends without checking for an existing entry, so two calls leave two pending entries.
	 */
	public static void addPending(String username, String displayName, User userObject) {
		List<Friend> friends = userObject.getFriends();
		Friend pendingFriend = new Friend(username, displayName, userObject);
		pendingFriend.setPending(true);
		friends.add(pendingFriend);
	}

	public static void removeFriend(String username, User userObject) {
		List<Friend> friends = userObject.getFriends();
		List<Friend> requests = userObject.getRequests();
		friends.remove(new Friend(username, userObject));
		requests.remove(new Friend(username, userObject));
		removeFriendFromRecentsAndBests(username, userObject);
		userObject.removeFriendsStories(username);
	}

	public static void blockFriend(String username, User userObject) {
		List<Friend> friends = userObject.getFriends();
		// There is no break, so every entry with this username is marked blocked.
		for (Friend friend : friends) {
			if (friend.getUsername().equals(username)) {
				friend.setBlocked(true);
			}
		}
		userObject.removeFriendsStories(username);
		removeFriendFromRecentsAndBests(username, userObject);
	}
	
	private static void removeFriendFromRecentsAndBests(String username, User userObject) {
		List<Friend> bests = userObject.getBests();
		for (Friend friend : bests) {
			if (friend.getUsername().equals(username)) {
				bests.remove(friend);
				// Breaking right after the removal stops the for-each loop from advancing over a
				// list it has just changed; only the first match in each list is removed.
				break;
			}
		}
		List<Friend> recents = userObject.getRecents();
		for (Friend friend : recents) {
			if (friend.getUsername().equals(username)) {
				recents.remove(friend);
				break;
			}
		}
	}

	public static void unblockFriend(String username, User userObject) {
		List<Friend> friends = userObject.getFriends();
		for (Friend friend : friends) {
			if (friend.getUsername().equals(username)) {
				friend.setBlocked(false);
			}
		}
	}

	public static void setDisplayName(String username, String displayName, User userObject) {
		// The user's own username updates the User itself; any other username renames every
		// matching friend entry.
		if (username.equals(userObject.getUsername())) {
			userObject.setDisplayName(displayName);
		} else {
			List<Friend> friends = userObject.getFriends();
			for (Friend friend : friends) {
				if (friend.getUsername().equals(username)) {
					friend.setDisplayName(displayName, userObject);
				}
			}
		}		
	}
}
