package com.garvirex.snapsave.api;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.model.Friend;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.model.server.ServerResponse;
import com.garvirex.snapsave.util.FriendUtils;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.ContactsOnSnapchatUpdatedEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sends the phone's contacts (number to name) to the server, which answers which of them have an
 * account. The user's contacts are then split in two: those on the service (by username, to add)
 * and the others (by phone number, to invite). ContactsOnSnapchatUpdatedEvent tells the lists.
 */
public class FindFriendsTask extends RequestTask {
    private static final String TASK_NAME = "FindFriendsTask";

    private User mUser;
    /**
     * Phone number (digits and "+" only) to contact name, in contact name order.
     */
    private Map<String, String> mContacts = new LinkedHashMap<String, String>();

    public FindFriendsTask(Context context) {
        super(context);
        mUser = User.getInstance(context);
    }

    @Override
    protected String getPath() {
        return "/ph/find_friends";
    }

    /**
     * Reads the contacts here, on the background thread.
     */
    @Override
    protected Bundle getParams() {
        readContacts();
        Bundle params = new Bundle();
        params.putString("username", mUser.getUsername());
        params.putString("countryCode", getCountryCode());
        params.putString("numbers", new Gson().toJson(mContacts));
        return params;
    }

    private void readContacts() {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(Phone.CONTENT_URI,
                    new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME + " ASC");
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(0);
                String number = cursor.getString(1) == null ? "" : cursor.getString(1).replaceAll("[^0-9+]", "");
                if (!number.equals("")) {
                    mContacts.put(number, name != null ? name : number);
                }
            }
        } catch (RuntimeException e) {
            Timber.w("%s: contacts unreadable: %s", TASK_NAME, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Timber.d("%s: %d contact numbers", TASK_NAME, mContacts.size());
    }

    /**
     * The SIM's country, else the network's, upper case ("US"); "" when neither is known.
     */
    private String getCountryCode() {
        TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String country = manager == null ? null : manager.getSimCountryIso();
        if ((country == null || country.equals("")) && manager != null) {
            country = manager.getNetworkCountryIso();
        }
        return country == null ? "" : country.toUpperCase();
    }

    @Override
    protected void onSuccess(ServerResponse response) {
        Map<String, Friend> onSnapchat = new LinkedHashMap<String, Friend>();
        Set<String> foundNumbers = new HashSet<String>();
        if (response.results != null) {
            for (FoundContact found : response.results) {
                foundNumbers.add(found.phone);
                if (found.name != null && !onSnapchat.containsKey(found.name)) {
                    Friend friend = new Friend(found.name, found.display, mUser);
                    friend.setHasBeenAddedAsFriend(FriendUtils.isFriendsWith(found.name, mUser));
                    onSnapchat.put(found.name, friend);
                }
            }
        }

        List<Friend> notOnSnapchat = new ArrayList<Friend>();
        for (Map.Entry<String, String> contact : mContacts.entrySet()) {
            if (!foundNumbers.contains(contact.getKey())) {
                // No username: the list offers an SMS invite to the number instead
                Friend friend = new Friend("", contact.getValue(), mUser);
                friend.setPhoneNumber(contact.getKey());
                notOnSnapchat.add(friend);
            }
        }

        mUser.setContactsOnSnapchat(new ArrayList<Friend>(onSnapchat.values()));
        mUser.setContactsNotOnSnapchat(notOnSnapchat);
        BusProvider.getInstance().post(new ContactsOnSnapchatUpdatedEvent(onSnapchat.isEmpty() && notOnSnapchat.isEmpty()));
    }

    /**
     * The lists stay as they were.
     */
    @Override
    protected void onFail(String failureMessage) {
        Timber.d("%s failed: %s", TASK_NAME, failureMessage);
        BusProvider.getInstance().post(new ContactsOnSnapchatUpdatedEvent(true));
    }

    /**
     * Gson shape of one entry of the answer's "results": a contact who has an account.
     */
    public static class FoundContact {
        /** The account's username */
        public String name;
        /** The contact's name in the phone book, as sent */
        public String display;
        /** The contact's number, as sent */
        public String phone;
    }

    @Override
    protected String getTaskName() {
        return TASK_NAME;
    }
}
