/*
 * Tests stories under Robolectric against a stub server, with alice and bob made friends in setUp
 * before any app starts. Stories are posted either through alice's app or by aliceStory's direct
 * requests. The app picks them up when the feed's refresh syncs, after which the friends page is
 * opened and its rows are read as joined text. The server's copy is read through aliceStories or a
 * stories request. The last test works on the model classes alone, with no screen, and leaves the
 * driver to be made in tearDown.
 */
package com.garvirex.snapsave;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.garvirex.snapsave.model.PostingStory;
import com.garvirex.snapsave.model.Story;
import com.garvirex.snapsave.model.StoryCollection;
import com.garvirex.snapsave.model.StoryLogbook;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.stubserver.ApiServer;
import com.garvirex.snapsave.util.crypto.SnapEncryptionAlgorithm;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.garvirex.snapsave.FriendsTest.*;
import static com.garvirex.snapsave.SendTest.account;
import static com.garvirex.snapsave.SendTest.befriend;
import static com.garvirex.snapsave.SendTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Stories on the friends page: posting, syncing, viewing a friend's chain, my story's viewers,
 * deleting and retrying, run from the app's start between accounts that are friends; then the
 * chain and expiry rules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StoriesTest {

    private ApiServer mServer;
    private AppDriver mApp;
    /**
     * Tokens from account(), used to sign the direct requests each account makes.
     */
    private String mAlice;
    private String mBob;

    @Before
    public void setUp() throws Exception {
        mServer = AppDriver.startServer();
        mAlice = account("alice");
        mBob = account("bob");
        befriend("alice", mAlice, "bob", mBob);
    }

    @After
    public void tearDown() throws Exception {
        // Also forgets the account the rules test loaded without a screen
        (mApp != null ? mApp : new AppDriver()).close();
        // The server stops only after the app or driver is closed.
        mServer.stop();
    }

    /** alice's app posts a picture story with the caption, as PostStoryWithMediaTask does. */
    private void aliceStory(String caption, int color) throws Exception {
        Bitmap picture = Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the bytes.
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The caption also serves as the media id and the client id, so each caption must be
        // unique within a test.
        upload("alice", mAlice, caption, new SnapEncryptionAlgorithm(SnapEncryptionAlgorithm.ENCRYPT_KEY_2).encrypt(png.toByteArray()));
        post("/bq/post_story", mAlice, "username", "alice", "media_id", caption, "client_id", caption, "type", "0",
                "time", "3", "caption_text_display", caption);
        // Keeps two stories posted back to back from sharing a time, so their order is defined.
        Thread.sleep(5);
    }

    /** The feed's refresh syncs snaps and stories; once synced holds, the friends page. */
    private void syncStories(java.util.concurrent.Callable<Boolean> synced) throws Exception {
        // Goes to the feed and refreshes there, waits for synced, then returns to the friends
        // page.
        mApp.tap("camera_feed_button").pass(600).tap("feed_refresh_button");
        until(mApp, synced);
        openFriendsPage(mApp.back().pass(600));
    }

    /** Lets ms of the app's clock pass on the main thread only, as a held finger waits. */
    private static void play(long ms) {
        // Steps in 16 ms slices, so any remainder rounds up: play(600) runs 38 slices, t = 0 to
        // 592, which is 608 ms.
        for (long t = 0; t < ms; t += 16) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** alice's story book as bob's app gets it. */
    private JsonObject aliceStories() throws Exception {
        // bob has only alice as a friend, so the first friend_stories entry is hers.
        return post("/bq/stories", mBob, "username", "bob").getAsJsonArray("friend_stories").get(0).getAsJsonObject();
    }

    @Test
    public void postToMyStoryFromPreviewAndSendList() throws Exception {
        mApp = login("alice");
        takePhoto(mApp, Color.RED);
        mApp.tap("story_button").tap("Add").back();
        openFriendsPage(mApp);
        textsWith(mApp, "my_friends_list", "Tap to view my story");
        // Rows are joined with "|"; a story just posted reads "moments ago".
        assertTrue(texts(mApp, "my_friends_list").startsWith("alice|moments ago - Tap to view my story"));

        // With bob, the send list's My Story posts both in one request; the friends page shows both
        takePhoto(mApp, Color.GREEN);
        mApp.tap("picture_send_pic").pass(300);
        SendTest.tapIn(mApp, "send_to_list", "bob");
        SendTest.tapIn(mApp, "send_to_list", "My Story");
        mApp.tap("Add").tap("send_to_bottom_panel_send_button").pass(300);
        // Both stories, from the preview and from the send list, must be held locally before the
        // page is checked.
        until(mApp, () -> User.getInstanceUnsafe().getMyStories().size() == 2);
        openFriendsPage(mApp);
        tapRow(mApp, "my_friends_list", "alice");
        // Expanding alice's row lists Edit and then one row for each story.
        assertTrue(texts(mApp, "my_friends_list").startsWith("Edit|alice|moments ago - Tap to view my story|moments ago|moments ago|"));
        assertEquals(2, aliceStories().getAsJsonArray("stories").size());
    }

    @Test
    public void friendsStoriesComeFirstAndPlayAsAChain() throws Exception {
        aliceStory("first", Color.RED);
        aliceStory("second", Color.GREEN);
        mApp = login("bob");
        // Waits until alice's collection is held locally.
        syncStories(() -> User.getInstanceUnsafe().getFriendStoryCollection("alice") != null);
        String page = textsWith(mApp, "my_friends_list", "Recent Updates");
        assertTrue(page, page.startsWith("bob|Recent Updates|alice|moments ago - tap too load|A|alice"));

        // A tap loads the stories, a hold plays them from the oldest, the chain's seconds counting
        mApp.touch("alice", true).touch("alice", false);
        // The first tap only loads; the row then asks for a hold.
        textsWith(mApp, "my_friends_list", "Press and hold to view");
        mApp.touch("alice", true);
        play(600);
        assertEquals("first", ((TextView) mApp.find("snap_view_caption")).getText().toString());
        // Each story lasts 3 s, so 600 ms into the first, 2.4 s of it plus 3 s of the second are
        // left, 5.4 s, and the timer shows 6.
        assertEquals("6", ((TextView) mApp.find("snap_view_timer")).getText().toString());
        play(3000);
        assertEquals("second", ((TextView) mApp.find("snap_view_caption")).getText().toString());
        // At 3.6 s the second story has 2.4 s left, shown as 3.
        assertEquals("3", ((TextView) mApp.find("snap_view_timer")).getText().toString());
        play(3000);
        // After 6.6 s the chain has ended and the story view is hidden while the finger is still
        // down.
        assertFalse(mApp.activity.findViewById(R.id.my_friends_story_view).isShown());
        mApp.touch("alice", false);
        assertTrue(texts(mApp, "my_friends_list").startsWith("bob|Recent Updates|alice|Double tap to reply"));

        // The views reach the poster
        until(mApp, () -> post("/bq/stories", mAlice, "username", "alice").toString().split("\"viewer\":\"bob\"").length == 3);
        JsonObject mine = post("/bq/stories", mAlice, "username", "alice");
        assertEquals(3, mine.toString().split("\"viewer\":\"bob\"").length);
    }

    @Test
    public void myStoryListsViewersAndDeletes() throws Exception {
        aliceStory("first", Color.RED);
        aliceStory("second", Color.GREEN);
        // Index 1 of the server's list is the story posted first.
        String first = aliceStories().getAsJsonArray("stories").get(1).getAsJsonObject().getAsJsonObject("story").get("id").getAsString();
        // bob reports one screenshot of the first story by a direct request.
        post("/bq/update_stories", mBob, "username", "bob", "friend_stories",
                "[{\"id\":\"" + first + "\",\"screenshot_count\":1,\"timestamp\":0}]");
        mApp = login("alice");
        // Also waits for the view data on the story at index 1, so the viewer counts have arrived.
        syncStories(() -> User.getInstanceUnsafe().getMyStories().size() == 2
                && User.getInstanceUnsafe().getMyStories().get(1).getStoryExtra() != null);
        tapRow(mApp, "my_friends_list", "alice");
        // The expanded list shows the newest story first.
        assertTrue(texts(mApp, "my_friends_list"), texts(mApp, "my_friends_list").contains("|second|moments ago|1|1|first|moments ago|"));
        tapRow(mApp, "my_friends_list", "first").pass(400);
        // Opening the first story's row lists bob as its viewer.
        assertTrue(texts(mApp, "my_friends_list").contains("|first|moments ago|bob|"));

        // The open story row's settings button deletes it
        View firstRow = row(mApp, "my_friends_list", "first");
        firstRow.findViewById(R.id.friend_profile_settings_button).performClick();
        mApp.settle(300).tap("Yes");
        until(mApp, () -> !texts(mApp, "my_friends_list").contains("first"));
        // The delete reached the server: one story is left.
        assertEquals(1, aliceStories().getAsJsonArray("stories").size());
        syncStories(() -> User.getInstanceUnsafe().getMyStories().size() == 1);
        assertFalse(texts(mApp, "my_friends_list").contains("first"));
        mApp.close();
        // A fresh launch, still logged in, must not show the deleted story either.
        mApp = openFriendsPage(AppDriver.launch());
        tapRow(mApp, "my_friends_list", "alice");
        String page = texts(mApp, "my_friends_list");
        assertTrue(page, page.contains("second") && !page.contains("first"));
    }

    @Test
    public void failedStoryIsRetriedByATap() throws Exception {
        mApp = login("alice");
        String server = System.getProperty("snapsave.server");
        System.setProperty("snapsave.server", "http://127.0.0.1:9");
        takePhoto(mApp, Color.RED);
        mApp.tap("story_button").tap("Add");
        until(mApp, () -> !User.getInstanceUnsafe().getFailedStories().isEmpty());
        // Restored before the retry, so the tap's second attempt reaches the stub server.
        System.setProperty("snapsave.server", server);
        openFriendsPage(mApp.back());
        assertTrue(texts(mApp, "my_friends_list").startsWith("alice|1 snap failed to post"));
        tapRow(mApp, "my_friends_list", "alice");
        mApp.tap("Failed to post. Tap to retry.");
        textsWith(mApp, "my_friends_list", "Tap to view my story");
        assertEquals(1, aliceStories().getAsJsonArray("stories").size());
    }

    @Test
    public void chainAndExpiryRules() throws Exception {
        // Three stories by alice, newest first in the JSON; c is marked viewed below, and a lasts
        // 2.1 s.
        long now = System.currentTimeMillis();
        List<Story> stories = new Gson().fromJson("["
                + "{\"id\":\"c\",\"username\":\"alice\",\"time\":5,\"timestamp\":" + now + "},"
                + "{\"id\":\"b\",\"username\":\"alice\",\"time\":3,\"timestamp\":" + (now - 1000) + "},"
                + "{\"id\":\"a\",\"username\":\"alice\",\"time\":2.1,\"timestamp\":" + (now - 2000) + "}]",
                new TypeToken<List<Story>>() { }.getType());
        stories.get(0).setViewed(true);
        StoryCollection collection = new StoryCollection(new ArrayList<Story>(stories));
        // The chain runs from the oldest; each story counts the whole seconds still to come
        Story oldest = collection.getOldestStoryForViewing();
        assertEquals("a", oldest.getId());
        // a counts the stories after it, b's 3 s plus c's 5 s, which is 8; b counts c's 5.
        assertEquals(8, oldest.getSecondsLeftInChainedStories());
        assertEquals(5, collection.getNextOldestStory().getSecondsLeftInChainedStories());
        // The end is reached only once c, the newest, has been handed out.
        assertFalse(collection.isEndReached());
        assertEquals("c", collection.getNextOldestStory().getId());
        assertTrue(collection.isEndReached());
        // Unviewed stories chain on their own, until none is left
        assertEquals("a", collection.getOldestUnviewedStory().getId());
        // c is viewed, so the unviewed chain is a then b, and a counts b's 3 s.
        assertEquals(3, collection.getOldestUnviewedStory().getSecondsLeftInChainedStories());
        collection.removeStoryFromUnviewedStories(stories.get(2));
        collection.removeStoryFromUnviewedStories(stories.get(1));
        assertNull(collection.getOldestUnviewedStory());

        // A day old, a story is gone from what the app reloads
        Story old = new Gson().fromJson("{\"id\":\"x\",\"username\":\"bob\",\"timestamp\":" + (now - Story.STORY_LIFETIME_MS) + "}", Story.class);
        assertTrue(old.isExpired() && !stories.get(2).isExpired());
        User user = User.getInstance(RuntimeEnvironment.getApplication());
        List<Story> saved = new ArrayList<Story>(stories);
        saved.add(old);
        // The expired story is dropped on load: alice keeps all 3, and bob gets no collection at
        // all.
        user.setFriendsStoriesFromDatabase(saved);
        assertEquals(3, user.getFriendStoryCollection("alice").storyCount());
        assertNull(user.getFriendStoryCollection("bob"));

        // A post unanswered for a minute is failed at the next story sync
        user.addPostingStory("ID1", "hi", 3, 0);
        PostingStory posting = user.getPostingStories().get("ID1");
        java.lang.reflect.Field attempt = PostingStory.class.getDeclaredField("mTimeOfLastPostAttempt");
        attempt.setAccessible(true);
        // Backdates the last attempt by 61 s, past the one-minute limit.
        attempt.set(posting, now - 61000);
        // Setting my stories, even to an empty list, runs the check that moves overdue posts to
        // failed.
        user.setMyStories(new ArrayList<StoryLogbook>());
        assertTrue(user.getPostingStories().isEmpty());
        // The failed entry keeps the client id it was posted with.
        assertEquals("ID1", user.getFailedStories().get(0).getStory().getClientId());
    }
}
