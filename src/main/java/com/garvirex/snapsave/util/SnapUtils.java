package com.garvirex.snapsave.util;

import android.content.Context;

import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.model.BroadcastSnap;
import com.garvirex.snapsave.model.FriendRequest;
import com.garvirex.snapsave.model.ReceivedSnap;
import com.garvirex.snapsave.model.SentSnap;
import com.garvirex.snapsave.model.Snap;
import com.garvirex.snapsave.model.Snap.ClientSnapStatus;
import com.garvirex.snapsave.model.Story;
import com.garvirex.snapsave.model.StoryCollection;
import com.garvirex.snapsave.model.StoryViewRecord;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.model.server.ServerSnap;
import com.garvirex.snapsave.model.server.ServerStatus;
import com.garvirex.snapsave.util.cache.Caches;
import com.garvirex.snapsave.util.eventbus.SnapReadyForSendingEvent;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Static helpers over the signed-in User's snap list. Only unloadReceivedVideoSnaps,
 * getNumberOfUnopenedSnaps and markAllRunningVideoSnapsAsViewed take mSnapListLock. The other
 * methods touch the list without it.
 */
public class SnapUtils {

    /**
     * Exclusive lock on the list of snaps
     */
    private static final ReentrantLock mSnapListLock = new ReentrantLock();

    /**
     * Creates a snap based on data received from the server. The type of the snap is determined from the data
     * @param pServerSnap  The server snap object
     * @return The resulting snap, or null if it has neither a sender nor a recipient
     */
    public static Snap createSnapFromServerResponse(final ServerSnap pServerSnap) {
        // Harvest all of the shared data first
        final String snapId = pServerSnap.id;
        final long timeStamp = pServerSnap.ts;
        final int mediaType = pServerSnap.m;
        final int serverSnapStatus = pServerSnap.st;
        final String sender = pServerSnap.sn;
        final String recipient = pServerSnap.rp;
        // t may be absent. Mapping null to 0 keeps every constructor below from unboxing a null.
        final int time = (pServerSnap.t == null) ? 0 : pServerSnap.t;
        final String captionText = pServerSnap.cap_text;
        final long captionOrientation = pServerSnap.cap_ori;
        final double captionPosition = pServerSnap.cap_pos;
        // Only a value of exactly 1 counts as broadcast. 0, 2 or any other value gives a plain
        // snap.
        final boolean isBroadcast = (pServerSnap.broadcast == 1);
        final String broadcastActionText = pServerSnap.broadcast_action_text;
        final String broadcastUrl = pServerSnap.broadcast_url;
        final boolean isPending = pServerSnap.pending;

        // Variable to store the snap created
        Snap newSnap = null;

        // The snap is different depending on whether media type is friend request (3),
        // the sender user name is set (received snap) or the recipient is set (sent snap)
        if (mediaType == 3) {
            // This test runs first, so media type 3 is always a friend request even if sender or
            // recipient is set. The server status is not used here, and caption, recipient and
            // broadcast fields are dropped.
            newSnap = new FriendRequest(snapId, timeStamp, mediaType, ClientSnapStatus.FRIEND_REQUEST, sender, time);
        } else if (sender != null) {
            // Received Snap
            final ClientSnapStatus clientSnapStatus = convertReceivedSnapServerStatusToClientStatus(serverSnapStatus);
            // The broadcast flag is only looked at for received snaps. A sent snap with broadcast
            // 1 is still a SentSnap.
            if (isBroadcast) {
                newSnap = new BroadcastSnap(snapId, timeStamp, mediaType, clientSnapStatus, sender, time, captionText, captionOrientation, captionPosition, broadcastActionText, broadcastUrl);
            } else {
                newSnap = new ReceivedSnap(snapId, timeStamp, mediaType, clientSnapStatus, sender, time, captionText, captionOrientation, captionPosition);
            }

        } else if(recipient != null) {
            // Sent Snap
            ClientSnapStatus clientSnapStatus = convertSentSnapServerStatusToClientStatus(serverSnapStatus);
            // The pending flag overrides whatever status st mapped to.
            if (isPending) {
                clientSnapStatus = ClientSnapStatus.PENDING;
            }
            // Snaps rebuilt from the server carry no local video URI, unlike those from
            // createSendingSnap.
            newSnap = new SentSnap(snapId, timeStamp, mediaType, clientSnapStatus, recipient, null);
        }

        // This is null when the media type is not 3 and both sender and recipient are null.
        // Callers must check.
        return newSnap;
    }

    /**
     * Converts a received snap's server integer representation of its status to the return value
     * @param pServerStatus The server integer representing the snap status
     * @return The enum value corresponding to the server integer
     */
    private static ClientSnapStatus convertReceivedSnapServerStatusToClientStatus(final int pServerStatus) {
        // The default case is that the snap has been viewed
        ClientSnapStatus clientSnapStatus = ClientSnapStatus.RECEIVED_AND_VIEWED;

        // Only 0 and 1 mean unviewed. Every other value, including unknown ones, falls to the
        // viewed default. For example, st 2 gives RECEIVED_AND_VIEWED.
        switch(pServerStatus) {
            case ServerStatus.SENT:
            case ServerStatus.DELIVERED:
                clientSnapStatus = ClientSnapStatus.UNVIEWED_AND_LOAD_STATE_TBD;
                break;
        }

        return clientSnapStatus;
    }

    /**
     * Converts a sent snap's server integer representation of its status to the return value
     * @param pServerStatus The server integer representing the snap status
     * @return The enum value corresponding to the server integer
     */
    private static ClientSnapStatus convertSentSnapServerStatusToClientStatus(final int pServerStatus) {
        // The default case is that the snap has been opened
        ClientSnapStatus clientSnapStatus = ClientSnapStatus.SENT_AND_OPENED;

        // 0 maps to SENT, 1 to DELIVERED and 3 to SENT_AND_SCREENSHOTTED. Both 2 and any unlisted
        // value give SENT_AND_OPENED.
        switch(pServerStatus) {
            case ServerStatus.SENT:
                clientSnapStatus = ClientSnapStatus.SENT;
                break;
            case ServerStatus.DELIVERED:
                clientSnapStatus = ClientSnapStatus.DELIVERED;
                break;
            case ServerStatus.SCREENSHOT:
                clientSnapStatus = ClientSnapStatus.SENT_AND_SCREENSHOTTED;
                break;
        }

        return clientSnapStatus;
    }

    /**
     * Creates a sending snap object
     * @param pSnapToken  The snap id
     * @param pMediaType  The media type
     * @param pIntendedRecipients  The recipient(s) of the snap
     * @param pSnapReadyEvent  The event that fired once the snap is ready for sending
     * @return  The resulting sending snap object
     */
    public static SentSnap createSendingSnap(final String pSnapToken, final int pMediaType,
                                             final String pIntendedRecipients,
                                             final SnapReadyForSendingEvent pSnapReadyEvent) {
        // The timestamp is the local clock in milliseconds at creation, not a server time.
        // pSnapReadyEvent must not be null, since its video URI is read here.
        return new SentSnap(pSnapToken, (new Date()).getTime(),
                            pMediaType, ClientSnapStatus.SENDING, pIntendedRecipients, pSnapReadyEvent.getVideoUriString());
    }

    /**
     * Returns a snap corresponding to the provided snapUUID, or null if it does not exist in the
     * feed
     * @param pSnapUUID  The snap UUID
     * @return A snap, or null
     */
    public static Snap findSnap(final String pSnapUUID) {
        // With no user this returns null instead of throwing. The scan is linear and the first
        // matching id wins.
        User user = User.getInstanceUnsafe();
        if(user != null) {
            List<Snap> snapList = user.getSnaps();
            for (Snap currentSnap : snapList) {
                if (currentSnap.getId().equals(pSnapUUID)) {
                    return currentSnap;
                }
            }
        }
        // Couldn't find snap
        return null;
    }

    /**
     * Returns a story corresponding to the provided storyUUID, or null if it does not exist in the
     * feed
     * @param pStoryUUID  The story UUID
     * @return A story, or null
     */
    public static Story findStory(final String pStoryUUID) {
        User user = User.getInstanceUnsafe();
        if(user != null) {
            // Every friend story collection is searched, and the first story with a matching id
            // wins.
            Collection<StoryCollection> storyCollections = user.getFriendStoryCollections();
            for(StoryCollection currentStoryCollection : storyCollections) {
                for(Story currentStory : currentStoryCollection.getAllStories()) {
                    if(currentStory.getId().equals(pStoryUUID)) {
                        return currentStory;
                    }
                }
            }

        }
        // Couldn't find story
        return null;
    }

    /**
     * Removes a snap from the list of snaps
     * @param pSnapUUID  The snap UUID
     */
    public static void removeSnap(final String pSnapUUID) {
        // First retrieve the snap list
        final List<Snap> snapList = User.getInstanceUnsafe().getSnaps();
        // Unlike findSnap, this needs a signed-in user, since the list is fetched before the
        // lookup. The lookup returns the instance held in that same list.
        final Snap snapToRemove = SnapUtils.findSnap(pSnapUUID);

        // Then if the snap exists, remove it
        if (snapToRemove != null) {
            snapList.remove(snapToRemove);
            return;
        }
    }

    /**
     * Returns whether a timer on a snap is currently running
     * @return Whether a timer on a snap is currently running
     */
    public static boolean isATimerRunning() {
        // Only ReceivedSnap entries are checked for a running timer. The first running one ends
        // the scan.
        List<Snap> snapList = User.getInstanceUnsafe().getSnaps();

        for(Snap currentSnap : snapList) {
            if (!(currentSnap instanceof ReceivedSnap)) {
                continue;
            }
            final ReceivedSnap receivedSnap = (ReceivedSnap)currentSnap;
            if(receivedSnap.isTimerRunning()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mark a video snap as unloaded
     *
     * @param pSnapToMark The loaded, but not viewed snap to mark as unviewed and unloaded
     */
    private static void markLoadedVideoSnapAsUnloaded(final ReceivedSnap pSnapToMark) {
        pSnapToMark.markUnviewedAndUnloaded();
    }

    /**
     * Set the load state of all loaded video snaps to unloaded, because the video cache will be
     * deleted
     */
    public static void unloadReceivedVideoSnaps() {
        // First mark all received video snaps that have been loaded but not viewed as not loaded
        mSnapListLock.lock();
        // The lock covers only the pass over the list. The caches are cleared after it is
        // released.
        try {
            final List<Snap> snapList = User.getInstanceUnsafe().getSnaps();
            for (Snap snap : snapList) {
                // First make sure that this part of the list contains received snaps
                if (!(snap instanceof ReceivedSnap)) {
                    // Sent snaps will not have their load state marked as unloaded
                    continue;
                }
                final ReceivedSnap receivedSnap = (ReceivedSnap)snap;

                // Then to do the work of marking snaps as unloaded, make sure that the
                // snap is a video snap that was loaded last time
                if (!receivedSnap.isVideo() || !receivedSnap.isLoaded()) {
                    continue;
                }

                // Only snaps that have not been viewed yet are changed to unloaded
                if (receivedSnap.hasBeenViewed()) {
                    continue;
                }

                // Invoke this method to mark the snap as unviewed and unloaded
                markLoadedVideoSnapAsUnloaded(receivedSnap);
            }
        } finally {
            mSnapListLock.unlock();
        }

        // Finally, we can clear both video caches
        Caches.SNAP_VIDEO_CACHE.clear();
        // Both caches are cleared on every call, even when no snap was marked.
        Caches.UNENCRYPTED_VIDEO_CACHE.clear();
    }

    /**
     * Returns the number of unopened snaps
     * @return An int representing the number of unopened snaps
     */
    public static int getNumberOfUnopenedSnaps() {
        int totalUnopenedSnaps = 0;

        mSnapListLock.lock();
        try {
            List<Snap> snapList = User.getInstanceUnsafe().getSnaps();
            // Loop through and count the total unopened snaps
            for (Snap currentSnap : snapList) {
                // Only ReceivedSnap entries are counted. Sent snaps and other feed items never add
                // to the total.
                if (currentSnap instanceof ReceivedSnap) {
                    ReceivedSnap receivedSnap = (ReceivedSnap) currentSnap;
                    if (!receivedSnap.hasBeenOpened()) {
                        ++totalUnopenedSnaps;
                    }
                }
            }
        } finally {
            mSnapListLock.unlock();
        }

        return totalUnopenedSnaps;
    }

    /**
     * Add a snap to the list of snaps that have been updated since the last server change
     *
     * @param pReceivedSnap  The received snap to add to the list
     */
    public static void addSnapToListOfUpdates(final ReceivedSnap pReceivedSnap) {
        final Map<String, ReceivedSnap> snapMap =
                User.getInstanceUnsafe().getSnapsUpdatedSinceLastServerChange();
        // The map is keyed by snap id, so adding the same snap again replaces the earlier entry
        // rather than duplicating it.
        snapMap.put(pReceivedSnap.getId(), pReceivedSnap);
        Timber.d("Adding snap sent at " + pReceivedSnap.getTimestamp() +
                " from " + pReceivedSnap.getSender());
    }

    /**
     * Add a story to the list of stories that have been updated since the last server change
     *
     * @param pReceivedStory  The received story to add to the list
     */
    public static void addStoryToListOfUpdates(final Story pReceivedStory) {
        final Map<String, StoryViewRecord> storyMap =
                User.getInstanceUnsafe().getStoryViewRecordsSinceLastServerChange();
        // This shares the story-id key space with addStoryScreenshotToListOfUpdates. A view added
        // after a screenshot record for the same story replaces it, and the reverse holds too.
        storyMap.put(pReceivedStory.getId(), new StoryViewRecord(pReceivedStory.getId(),
                pReceivedStory.getViewedTimestamp(), 0));
    }

    /**
     * Add a story screenshot record to the list of stories that have been updated since the last server change
     *
     * @param pStoryViewRecord  The story screenshot record to add to the list
     */
    public static void addStoryScreenshotToListOfUpdates(final StoryViewRecord pStoryViewRecord) {
        final Map<String, StoryViewRecord> storyMap =
                User.getInstanceUnsafe().getStoryViewRecordsSinceLastServerChange();
        // The last record put for a story id wins.
        storyMap.put(pStoryViewRecord.getId(), pStoryViewRecord);
    }


    /**
     * Inserts a snap at the front of the list of snaps
     *
     * @param pReceivedFeedItem The snap to insert into the list
     * @param pContext Needed to access the User object to change snap list
     */
    public static void insertFeedItem(final Snap pReceivedFeedItem, final Context pContext) {
        // This uses the Context-taking accessor, unlike the other methods here.
        final User user = User.getInstance(pContext);
        final List<Snap> snapList = user.getSnaps();

        // Insert it into the first slot
        snapList.add(0, pReceivedFeedItem);
    }

    /**
     * Mark all snaps with running video timers as having been viewed.
     * Clears the snap image cache if no unviewed image snaps remain.
     */
    public static void markAllRunningVideoSnapsAsViewed() {
        mSnapListLock.lock();
        try {
            // Count the unviewed image snaps; if there are none we can delete the image cache
            int numUnopenedButLoadedSnaps = 0;

            // Returning inside the try still runs the finally, so the lock is released.
            final User user = User.getInstanceUnsafe();

            if(user == null) {
                // This user is now logged out
                return;
            }

            final List<Snap> snapList = User.getInstanceUnsafe().getSnaps();
            for (final Snap feedItem : snapList) {
                if(!(feedItem instanceof ReceivedSnap)) {
                    continue;
                }

                final ReceivedSnap snap = (ReceivedSnap)feedItem;
                // The time left is zeroed before marking viewed, so the running video is treated
                // as finished.
                if (snap.isTimerRunning() && snap.isVideo()) {
                    snap.setTimeLeft(0);
                    snap.markViewed();
                }
                // This runs after the marking above and counts only image snaps. A video just
                // marked viewed is not counted either way.
                if(!snap.hasBeenViewed() && !snap.isVideo()) {
                    // Count unviewed image snaps
                    ++numUnopenedButLoadedSnaps;
                }
            }

            // The image cache is kept while even one unviewed image snap remains.
            if(numUnopenedButLoadedSnaps == 0) {
                // Clear the snap image cache if there are no remaining unviewed images
                Caches.SNAP_IMAGE_CACHE.clear();
            }
        } finally {
            mSnapListLock.unlock();
        }
    }

    /**
     * Resets every received snap still loading to unviewed and unloaded. It does nothing when no
     * user is signed in, and it does not take mSnapListLock.
     */
    public static void markAllLoadingSnapsAsUnloaded() {
        User user = User.getInstanceUnsafe();

        if(user == null) {
            return;
        }

        List<Snap> currentSnaps = user.getSnaps();

        for (Snap feedItem : currentSnaps) {
            if(!(feedItem instanceof ReceivedSnap)) {
                continue;
            }

            ReceivedSnap currentSnap = (ReceivedSnap)feedItem;
            if(currentSnap.isLoading()) {
                currentSnap.markUnviewedAndUnloaded();
            }
        }
    }
}
