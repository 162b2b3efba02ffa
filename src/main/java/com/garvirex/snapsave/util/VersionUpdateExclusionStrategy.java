package com.garvirex.snapsave.util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.garvirex.snapsave.model.User;

/**
 * Exclusion strategy that keeps only the persistent login fields of the User; all other User fields are skipped
 */
public class VersionUpdateExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipClass(final Class<?> clazz) {
        return false;
    }

    @Override
    public boolean shouldSkipField(final FieldAttributes pFieldAttributes) {
        // Only fields declared in User itself are filtered. Fields of every other class, including
        // any User inherits, are always kept.
        if (pFieldAttributes.getDeclaringClass() == User.class) {
            final String fieldName = pFieldAttributes.getName();
            // These names must match the declared field names exactly. A renamed field no longer
            // matches and is skipped without any error.
            if (!fieldName.equals("mIsLoggedIn") &&
                    !fieldName.equals("mLogged") &&
                    !fieldName.equals("mUsername") &&
                    !fieldName.equals("mAuthToken") &&
                    !fieldName.equals("mEmail") &&
                    !fieldName.equals("mNotificationId") &&
                    !fieldName.equals("mGcmRegistrationId")) {
                // returning true because we want to skip it
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }

    }
}
