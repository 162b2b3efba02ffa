package com.garvirex.snapsave.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.model.User;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;

/**
 * Keeps the user's own account values (username, token, settings, counters) in a preferences
 * file of their own. Friends, snaps and stories live in the database tables, so list and map
 * fields are left out here.
 */
public class AppPreferences {

    private static final String PREFERENCES_NAME = "app_preferences";
    private static final String KEY_USER_ACCOUNT = "userAccount";

    private SharedPreferences mPreferences;

    public AppPreferences(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void saveUser(User user) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(KEY_USER_ACCOUNT, accountGson(user).toJson(user));
        ApiHelper.safeSharedPreferencesSave(editor);
    }

    /**
     * Fills the account values of the given user in place. Nothing saved leaves the user as it
     * is, so its username stays null.
     */
    public void populateUser(final User user) {
        String json = mPreferences.getString(KEY_USER_ACCOUNT, null);
        if (json == null) {
            return;
        }
        try {
            accountGson(user).fromJson(json, User.class);
        } catch (JsonParseException e) {
            Timber.e("Saved user account could not be read: " + e.getMessage());
        }
    }

    /**
     * Reads into the given instance instead of a new one, and skips every collection and map.
     */
    private static Gson accountGson(final User user) {
        return new GsonBuilder()
                .registerTypeAdapter(User.class, new InstanceCreator<User>() {
                    @Override
                    public User createInstance(Type type) {
                        return user;
                    }
                })
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes field) {
                        Class<?> type = field.getDeclaredClass();
                        return Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type);
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                })
                .create();
    }
}
