package com.garvirex.snapsave.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Stands in for the remote API server's data and rules: accounts, friends, snaps and their states,
 * media blobs, stories and settings, all in memory and all computed from the requests it got.
 * Each endpoint method takes the request's params and the account its token named (null on the
 * static-secret paths). Not thread-safe: ApiServer calls it under its lock.
 */
final class ServerState {

    static final int FRIEND = 0, PENDING = 1, BLOCKED = 2, DELETED = 3;
    /** The number the app's settings text to verify a phone (snapchat_phone_number). */
    static final String SERVER_PHONE = "+15555550100";

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final Pattern USERNAME = Pattern.compile("[a-z][a-z0-9._-]{2,14}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final List<String> STORY_PRIVACY = List.of("EVERYONE", "FRIENDS", "CUSTOM");
    private static final Set<String> SETTINGS_ACTIONS = Set.of("updateEmail", "updatePrivacy", "updateStoryPrivacy",
            "updateCanViewMatureContent");

    private final List<Account> mAccounts = new ArrayList<>();
    private final Map<String, Media> mMedia = new HashMap<>();
    private final List<Snap> mSnaps = new ArrayList<>();
    private final List<Story> mStories = new ArrayList<>();
    private final SecureRandom mRandom = new SecureRandom();

    static final class Account {
        String email, username, salt, passwordHash, authToken, mobile, verificationKey, displayName;
        String birthday, deviceToken, storyPrivacy = "FRIENDS";
        int snapPrivacy, sent, received;
        boolean canViewMature;
        long created, updated, addedSeen;
        final Map<String, Friendship> friends = new LinkedHashMap<>();
        final Map<String, Long> addedMe = new LinkedHashMap<>();
    }

    /** One entry of an account's friend list, serialised as it is (the app's ServerFriend). */
    static final class Friendship {
        String name, display;
        int type;
        long ts;

        Friendship(String name, int type, String display, long ts) {
            this.name = name;
            this.type = type;
            this.display = display;
            this.ts = ts;
        }
    }

    private record Media(Account owner, int type, byte[] data) { }

    private static final class Snap {
        String id, mediaId, capText;
        Account sender, recipient;
        int media, state;
        Integer time;
        long ts, capOri;
        double capPos;
        boolean pending, hiddenForSender, hiddenForRecipient;
    }

    /** Serialised as it is: the app's model.Story JSON names. */
    private static final class Story {
        String id, username, media_id, caption_text_display, client_id;
        int media_type;
        double time;
        long timestamp;
        boolean mature_content;
        transient Account poster;
        transient Map<String, StoryNote> notes = new LinkedHashMap<>();
    }

    /** Serialised as it is: the app's StoryNote JSON names. */
    private static final class StoryNote {
        String viewer;
        boolean screenshotted;
        long timestamp;
    }

    /** One HTTP answer: a status, and a JSON value or bytes with their content type (or neither). */
    record Reply(int status, String type, byte[] body, Object json) {
        static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8", null, json);
        }

        static Reply error(int status, String message) {
            return json(status, map("logged", false, "message", message));
        }
    }

    // ---- the carrier's part, played by the command line or a test ----

    /** What a verified phone number would do: the account's mobile becomes the number. */
    boolean setMobile(String username, String phone) {
        Account account = byUsername(lower(username));
        if (account != null) {
            account.mobile = phone;
            touch(account);
        }
        return account != null;
    }

    Account byUsername(String username) {
        return mAccounts.stream().filter(a -> a.username != null && a.username.equals(username)).findFirst().orElse(null);
    }

    // ---- accounts and settings ----

    Reply register(FormParams p, Account none) {
        String email = lower(p.get("email"));
        String password = p.get("password");
        LocalDate birthday;
        try {
            birthday = LocalDate.parse(String.valueOf(p.get("birthday")));
        } catch (DateTimeParseException e) {
            return fail("Please enter your birthday.");
        }
        String error = email == null || !EMAIL.matcher(email).matches() ? "Please enter a valid email address."
                : byEmail(email) != null ? "An account with that email already exists."
                : password == null || password.length() < 6 ? "Your password must be at least 6 characters long."
                : !birthday.isBefore(LocalDate.now()) ? "Your birthday can't be today or later."
                : Period.between(birthday, LocalDate.now()).getYears() < 13 ? "You must be 13 or older to sign up."
                : null;
        if (error != null) {
            return fail(error);
        }
        Account account = new Account();
        account.email = email;
        account.salt = randomHex(8);
        account.passwordHash = RequestToken.sha256Hex(account.salt + password);
        account.birthday = birthday.toString();
        account.authToken = randomHex(16);
        account.verificationKey = randomHex(3);
        account.created = now();
        touch(account);
        mAccounts.add(account);
        return ok(map("logged", true, "email", email, "auth_token", account.authToken));
    }

    Reply registerUsername(FormParams p, Account none) {
        Account account = byEmail(lower(p.get("email")));
        String username = lower(p.get("username"));
        if (account != null && account.username != null && account.username.equals(username)) {
            return ok(accountJson(account));
        }
        String error = account == null ? "There is no account with that email."
                : account.username != null ? "This account already has a username."
                : username == null || !USERNAME.matcher(username).matches()
                ? "A username is 3 to 15 letters, digits, '.', '_' or '-', starting with a letter."
                : byUsername(username) != null ? "That username is taken." : null;
        if (error != null) {
            return fail(error);
        }
        account.username = username;
        touch(account);
        return ok(accountJson(account));
    }

    Reply login(FormParams p, Account none) {
        String login = lower(p.get("username"));
        Account account = login != null && login.contains("@") ? byEmail(login) : byUsername(login);
        if (account == null) {
            return fail("We couldn't find an account named " + login + ".");
        }
        return account.passwordHash.equals(RequestToken.sha256Hex(account.salt + p.get("password")))
                ? ok(accountJson(account)) : fail("That password is incorrect.");
    }

    Reply updates(FormParams p, Account me) {
        return ok(accountJson(me));
    }

    Reply logout(FormParams p, Account me) {
        me.authToken = randomHex(16);
        return ok(map("logged", true));
    }

    Reply device(FormParams p, Account me) {
        me.deviceToken = p.get("device_token");
        return ok(map("logged", true));
    }

    Reply settings(FormParams p, Account me) {
        String action = String.valueOf(p.get("action"));
        String value = p.get("privacySetting");
        String email = lower(p.get("email"));
        boolean isEmail = action.equals("updateEmail");
        String error = isEmail && (email == null || !EMAIL.matcher(email).matches()) ? "Please enter a valid email address."
                : isEmail && byEmail(email) != null && byEmail(email) != me ? "An account with that email already exists."
                : action.equals("updatePrivacy") && !"0".equals(value) && !"1".equals(value) ? "Unknown privacy setting."
                : action.equals("updateStoryPrivacy") && !STORY_PRIVACY.contains(value) ? "Unknown story privacy setting."
                : !SETTINGS_ACTIONS.contains(action) ? "Unknown settings action."
                : null;
        if (error != null) {
            return fail(error);
        }
        switch (action) {
            case "updateEmail" -> me.email = email;
            case "updatePrivacy" -> me.snapPrivacy = Integer.parseInt(value);
            case "updateStoryPrivacy" -> me.storyPrivacy = value;
            default -> me.canViewMature = Boolean.parseBoolean(p.get("canViewMatureContent"));
        }
        touch(me);
        return ok(map("logged", true, "message", "Your settings have been saved."));
    }

    private Map<String, Object> accountJson(Account a) {
        Map<String, Object> json = map("logged", true, "username", a.username, "auth_token", a.authToken,
                "email", a.email, "mobile", a.mobile, "sent", a.sent, "received", a.received,
                "snap_p", a.snapPrivacy, "story_privacy", a.storyPrivacy,
                "mobile_verification_key", a.verificationKey, "snapchat_phone_number", SERVER_PHONE,
                "last_updated", a.updated, "can_view_mature_content", a.canViewMature,
                "added_friends_timestamp", a.addedSeen, "snaps", snapsJson(a));
        List<Friendship> friends = new ArrayList<>();
        if (a.username != null) {
            friends.add(new Friendship(a.username, FRIEND, a.displayName, a.created));
        }
        friends.addAll(a.friends.values());
        List<Friendship> addedMe = new ArrayList<>();
        for (Map.Entry<String, Long> adder : a.addedMe.entrySet()) {
            Friendship mine = a.friends.get(adder.getKey());
            Account account = byUsername(adder.getKey());
            addedMe.add(new Friendship(adder.getKey(), mine != null && mine.type != BLOCKED ? FRIEND : PENDING,
                    account == null ? null : account.displayName, adder.getValue()));
        }
        json.putAll(map("friends", friends, "bests", bestsOf(a), "recents", recentsOf(a), "added_friends", addedMe));
        return json;
    }

    // ---- friends ----

    Reply friend(FormParams p, Account me) {
        String action = String.valueOf(p.get("action"));
        String name = lower(p.get("friend"));
        Account other = byUsername(name);
        if (action.equals("display") && other == me) {
            me.displayName = p.get("display");
            touch(me);
            return friendDone(new Friendship(me.username, FRIEND, me.displayName, me.created));
        }
        if (other == null || other == me) {
            return fail(other == null ? "Sorry! Couldn't find " + name + "." : "You can't do that to yourself.");
        }
        Friendship mine = me.friends.get(other.username);
        if (mine == null && (action.equals("add") || action.equals("block"))) {
            mine = new Friendship(other.username, PENDING, null, now());
            me.friends.put(other.username, mine);
        }
        switch (action) {
            case "add":
                mine.type = PENDING;
                Friendship theirs = other.friends.get(me.username);
                if (theirs == null || theirs.type != BLOCKED) {
                    other.addedMe.putIfAbsent(me.username, now());
                }
                break;
            case "delete":
                me.friends.remove(other.username);
                other.addedMe.remove(me.username);
                mine = new Friendship(other.username, DELETED, null, now());
                break;
            case "block":
                mine.type = BLOCKED;
                me.addedMe.remove(other.username);
                break;
            case "unblock":
            case "display":
                if (mine == null || action.equals("unblock") && mine.type != BLOCKED) {
                    return fail(name + (action.equals("unblock") ? " is not blocked." : " is not your friend."));
                }
                mine.type = action.equals("unblock") ? PENDING : mine.type;
                mine.display = action.equals("display") ? p.get("display") : mine.display;
                break;
            default:
                return fail("Unknown friend action.");
        }
        relink(me, other);
        relink(other, me);
        touch(me);
        touch(other);
        return friendDone(mine);
    }

    private static Reply friendDone(Friendship object) {
        return ok(map("logged", true, "message", "success", "object", object));
    }

    /** a's entry for b is a friend when b has a in its list unblocked, else pending. */
    private static void relink(Account a, Account b) {
        Friendship entry = a.friends.get(b.username);
        if (entry != null && entry.type != BLOCKED) {
            Friendship back = b.friends.get(a.username);
            entry.type = back != null && back.type != BLOCKED ? FRIEND : PENDING;
        }
    }

    Reply bests(FormParams p, Account me) {
        Map<String, Object> profiles = new LinkedHashMap<>();
        JsonElement names = parseJson(p.get("friend_usernames"));
        for (JsonElement name : names.isJsonArray() ? names.getAsJsonArray() : List.<JsonElement>of()) {
            Account friend = name.isJsonPrimitive() ? byUsername(lower(name.getAsString())) : null;
            if (friend != null) {
                profiles.put(friend.username, map("best_friends", bestsOf(friend), "score", friend.sent + friend.received));
            }
        }
        return ok(map("logged", true, "profiles", profiles));
    }

    /** Up to three friends a exchanged most snaps with (ties: the latest first). */
    private List<String> bestsOf(Account a) {
        Map<String, long[]> counts = new HashMap<>();
        for (Snap s : mSnaps) {
            Account other = s.sender == a ? s.recipient : s.recipient == a && !s.pending ? s.sender : null;
            Friendship f = other == null ? null : a.friends.get(other.username);
            if (f != null && f.type != BLOCKED) {
                long[] count = counts.computeIfAbsent(f.name, k -> new long[2]);
                count[0]++;
                count[1] = Math.max(count[1], s.ts);
            }
        }
        List<String> names = new ArrayList<>(counts.keySet());
        names.sort(Comparator.<String>comparingLong(n -> -counts.get(n)[0]).thenComparingLong(n -> -counts.get(n)[1]));
        return new ArrayList<>(names.subList(0, Math.min(3, names.size())));
    }

    /** The last five friends a sent to, oldest first (the app reverses the list). */
    private List<String> recentsOf(Account a) {
        Set<String> names = new LinkedHashSet<>();
        for (Snap s : newestFirst(mSnaps)) {
            Friendship f = s.sender == a ? a.friends.get(s.recipient.username) : null;
            if (f != null && f.type != BLOCKED && names.size() < 5) {
                names.add(f.name);
            }
        }
        List<String> recents = new ArrayList<>(names);
        Collections.reverse(recents);
        return recents;
    }

    Reply findFriends(FormParams p, Account me) {
        List<Object> results = new ArrayList<>();
        JsonElement numbers = parseJson(p.get("numbers"));
        for (Map.Entry<String, JsonElement> number : numbers.isJsonObject() ? numbers.getAsJsonObject().entrySet()
                : Set.<Map.Entry<String, JsonElement>>of()) {
            for (Account account : mAccounts) {
                if (account != me && account.username != null && samePhone(account.mobile, number.getKey())) {
                    results.add(map("name", account.username, "display", number.getValue().getAsString(),
                            "phone", number.getKey()));
                }
            }
        }
        return ok(map("results", results, "logged", true));
    }

    /** Same digits, or one ends with the other (a country code or trunk prefix more), 7 digits at least. */
    private static boolean samePhone(String a, String b) {
        String x = a == null ? "" : a.replaceAll("\\D", "");
        String y = b == null ? "" : b.replaceAll("\\D", "");
        return Math.min(x.length(), y.length()) >= 7 && (x.endsWith(y) || y.endsWith(x));
    }

    // ---- snaps and media ----

    Reply upload(FormParams p, Account me) {
        return done(storeMedia(p, me));
    }

    Reply send(FormParams p, Account me) {
        return done(sendSnaps(p, me));
    }

    Reply retry(FormParams p, Account me) {
        String error = storeMedia(p, me);
        return done(error != null ? error : sendSnaps(p, me));
    }

    private String storeMedia(FormParams p, Account me) {
        String mediaId = p.get("media_id");
        byte[] data = p.bytes("data");
        if (mediaId == null || data == null || data.length == 0) {
            return "No media was uploaded.";
        }
        if (mMedia.containsKey(mediaId) && mMedia.get(mediaId).owner() != me) {
            return "That media id is taken.";
        }
        mMedia.put(mediaId, new Media(me, (int) number(p.get("type"), 0), data));
        return null;
    }

    /** Makes one snap per recipient from uploaded media; null when done, else why not. */
    private String sendSnaps(FormParams p, Account me) {
        String mediaId = p.get("media_id");
        Media media = mediaId == null ? null : mMedia.get(mediaId);
        if (media == null || media.owner() != me) {
            return "The media for this snap was not uploaded.";
        }
        Set<Account> recipients = new LinkedHashSet<>();
        for (String name : String.valueOf(p.get("recipient")).split(",")) {
            String username = lower(name);
            if (!username.isEmpty() && !username.equals("null")) {
                Account recipient = byUsername(username);
                if (recipient == null) {
                    return "Sorry! Couldn't find " + username + ".";
                }
                recipients.add(recipient);
            }
        }
        double seconds = number(p.get("time"), -1);
        for (Account recipient : recipients) {
            Snap snap = new Snap();
            snap.id = mediaId + "r" + RequestToken.sha256Hex(recipient.username).substring(0, 8);
            if (findSnap(snap.id, null) != null) {
                continue;
            }
            snap.mediaId = mediaId;
            snap.sender = me;
            snap.recipient = recipient;
            snap.media = media.type();
            snap.time = seconds < 0 ? null : (int) Math.ceil(seconds);
            snap.ts = now();
            snap.capText = p.get("caption_text");
            snap.capOri = (long) number(p.get("caption_orientation"), 0);
            snap.capPos = number(p.get("caption_position"), 0);
            Friendship back = recipient.friends.get(me.username);
            snap.pending = back == null ? recipient.snapPrivacy == 1 : back.type == BLOCKED;
            mSnaps.add(snap);
            me.sent++;
            recipient.received += snap.pending ? 0 : 1;
            touch(recipient);
        }
        touch(me);
        return null;
    }

    Reply blob(FormParams p, Account me) {
        Snap snap = findSnap(p.get("id"), me);
        Media media = snap == null || snap.pending ? null : mMedia.get(snap.mediaId);
        return media == null ? Reply.error(404, "No such snap.") : bytes(media.data());
    }

    /** json {id: {c, t}}: c 0 viewed, 1 replayed (viewed), 2 screenshot; the sender then sees it. */
    Reply updateSnaps(FormParams p, Account me) {
        JsonElement updates = parseJson(p.get("json"));
        for (Map.Entry<String, JsonElement> entry : updates.isJsonObject() ? updates.getAsJsonObject().entrySet()
                : Set.<Map.Entry<String, JsonElement>>of()) {
            Snap snap = findSnap(entry.getKey(), me);
            JsonElement c = entry.getValue().isJsonObject() ? entry.getValue().getAsJsonObject().get("c") : null;
            if (snap != null && snap.recipient == me) {
                snap.state = c != null && c.isJsonPrimitive() && c.getAsInt() == 2 ? 3 : Math.max(snap.state, 2);
                touch(snap.sender);
            }
        }
        me.addedSeen = Math.max(me.addedSeen, (long) number(p.get("added_friends_timestamp"), 0));
        touch(me);
        return ok(map("logged", true));
    }

    Reply clear(FormParams p, Account me) {
        for (Snap snap : mSnaps) {
            snap.hiddenForSender |= snap.sender == me;
            snap.hiddenForRecipient |= snap.recipient == me;
        }
        touch(me);
        return ok(map("logged", true));
    }

    /** The account's feed, newest first; a snap its recipient reads goes from sent (0) to delivered (1). */
    private List<Object> snapsJson(Account a) {
        List<Object> json = new ArrayList<>();
        for (Snap s : newestFirst(mSnaps)) {
            boolean received = s.recipient == a && !s.pending && !s.hiddenForRecipient;
            if (!received && (s.sender != a || s.hiddenForSender)) {
                continue;
            }
            if (received && s.state == 0) {
                s.state = 1;
                touch(s.sender);
            }
            json.add(map("id", s.id, received ? "sn" : "rp", received ? s.sender.username : s.recipient.username,
                    "t", s.time, "m", s.media, "st", s.state, "ts", s.ts, "pending", !received && s.pending,
                    "cap_text", s.capText, "cap_ori", s.capOri, "cap_pos", s.capPos));
        }
        return json;
    }

    private Snap findSnap(String id, Account party) {
        return mSnaps.stream().filter(s -> s.id.equals(id) && (party == null || s.sender == party || s.recipient == party))
                .findFirst().orElse(null);
    }

    private static List<Snap> newestFirst(List<Snap> snaps) {
        List<Snap> sorted = new ArrayList<>(snaps);
        sorted.sort(Comparator.comparingLong(s -> -s.ts));
        return sorted;
    }

    // ---- stories ----

    Reply postStory(FormParams p, Account me) {
        String error = p.bytes("data") == null ? null : storeMedia(p, me);
        Story story = error == null ? createStory(p, me) : null;
        return story == null ? fail(error != null ? error : "The media for this story was not uploaded.")
                : Reply.json(202, map("logged", true, "json", map("story", story)));
    }

    Reply doublePost(FormParams p, Account me) {
        String error = sendSnaps(p, me);
        Story story = createStory(p, me);
        return Reply.json(202, map("logged", true, "snap_response", map("success", error == null, "message", error),
                "story_response", map("success", story != null, "json", story == null ? null : map("story", story))));
    }

    private Story createStory(FormParams p, Account me) {
        Media media = p.get("media_id") == null ? null : mMedia.get(p.get("media_id"));
        if (media == null || media.owner() != me) {
            return null;
        }
        Story story = new Story();
        story.client_id = p.get("client_id") == null ? p.get("media_id") : p.get("client_id");
        story.id = me.username + "~" + story.client_id;
        mStories.removeIf(s -> s.id.equals(story.id));
        story.poster = me;
        story.username = me.username;
        story.media_id = p.get("media_id");
        story.media_type = (int) number(p.get("type"), media.type());
        story.time = number(p.get("time"), 10);
        story.caption_text_display = p.get("caption_text_display");
        story.timestamp = now();
        mStories.add(story);
        touch(me);
        return story;
    }

    /** my_stories with their notes and counts, and the stories of friends this account may see. */
    Reply stories(FormParams p, Account me) {
        List<Object> mine = new ArrayList<>();
        Map<String, List<Object>> books = new LinkedHashMap<>();
        List<Story> live = new ArrayList<>(mStories);
        live.removeIf(s -> s.timestamp + DAY_MS <= now());
        live.sort(Comparator.comparingLong(s -> -s.timestamp));
        for (Story story : live) {
            if (story.poster == me) {
                List<StoryNote> notes = new ArrayList<>(story.notes.values());
                notes.sort(Comparator.comparingLong(n -> -n.timestamp));
                long screenshots = notes.stream().filter(n -> n.screenshotted).count();
                mine.add(map("story", story, "story_notes", notes,
                        "story_extras", map("view_count", notes.size(), "screenshot_count", screenshots)));
            } else if (canSeeStories(me, story.poster)) {
                books.computeIfAbsent(story.username, k -> new ArrayList<>())
                        .add(map("story", story, "viewed", story.notes.containsKey(me.username)));
            }
        }
        List<Object> friendStories = new ArrayList<>();
        books.forEach((username, stories) -> friendStories.add(map("username", username, "stories", stories,
                "mature_content", false)));
        return ok(map("logged", true, "my_stories", mine, "friend_stories", friendStories));
    }

    /** The viewer has the poster in its list, neither blocks the other, and the poster's privacy allows. */
    private static boolean canSeeStories(Account viewer, Account poster) {
        Friendship follows = viewer.friends.get(poster.username);
        Friendship back = poster.friends.get(viewer.username);
        return follows != null && follows.type != BLOCKED
                && (back == null ? poster.storyPrivacy.equals("EVERYONE") : back.type != BLOCKED);
    }

    /** friend_stories [{id, screenshot_count, timestamp}]: one note per viewer, a screenshot sticks. */
    Reply updateStories(FormParams p, Account me) {
        JsonElement views = parseJson(p.get("friend_stories"));
        for (JsonElement element : views.isJsonArray() ? views.getAsJsonArray() : List.<JsonElement>of()) {
            JsonObject view = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
            Story story = view.has("id") ? findStory(view.get("id").getAsString()) : null;
            if (story != null && story.poster != me && canSeeStories(me, story.poster)) {
                StoryNote note = story.notes.computeIfAbsent(me.username, k -> new StoryNote());
                note.viewer = me.username;
                note.screenshotted |= view.has("screenshot_count") && view.get("screenshot_count").getAsInt() > 0;
                long ts = view.has("timestamp") ? view.get("timestamp").getAsLong() : 0;
                note.timestamp = ts > 0 ? ts : now();
                touch(story.poster);
            }
        }
        return ok(map("logged", true));
    }

    Reply deleteStory(FormParams p, Account me) {
        Story story = findStory(p.get("story_id"));
        if (story == null || story.poster != me) {
            return Reply.error(404, "No such story.");
        }
        mStories.remove(story);
        touch(me);
        return new Reply(204, null, null, null);
    }

    Reply storyBlob(FormParams p, Account me) {
        Story story = findStory(p.get("story_id"));
        boolean allowed = story != null && (story.poster == me || canSeeStories(me, story.poster));
        return allowed && mMedia.containsKey(story.media_id) ? bytes(mMedia.get(story.media_id).data())
                : Reply.error(404, "No such story.");
    }

    private Story findStory(String id) {
        return mStories.stream().filter(s -> s.id.equals(id)).findFirst().orElse(null);
    }

    // ---- helpers ----

    private Account byEmail(String email) {
        return mAccounts.stream().filter(a -> a.email.equals(email)).findFirst().orElse(null);
    }

    private static void touch(Account account) {
        account.updated = now();
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        mRandom.nextBytes(random);
        return RequestToken.hex(random);
    }

    private static String lower(String text) {
        return text == null ? null : text.trim().toLowerCase();
    }

    private static double number(String text, double fallback) {
        try {
            return text == null ? fallback : Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static JsonElement parseJson(String json) {
        try {
            return json == null ? JsonNull.INSTANCE : JsonParser.parseString(json);
        } catch (JsonSyntaxException e) {
            return JsonNull.INSTANCE;
        }
    }

    private static Reply bytes(byte[] body) {
        return new Reply(200, "application/octet-stream", body, null);
    }

    private static Reply ok(Map<String, Object> json) {
        return Reply.json(200, json);
    }

    /** An answer the app reads as a failure: logged false and a message for the user. */
    private static Reply fail(String message) {
        return Reply.json(200, map("logged", false, "message", message));
    }

    private static Reply done(String error) {
        return error == null ? ok(map("logged", true)) : fail(error);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
