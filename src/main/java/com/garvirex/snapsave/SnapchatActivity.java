package com.garvirex.snapsave;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.util.cache.Storage;

/**
 * Base of the app's own screens. Before a subclass builds its views, the User is loaded and the
 * media cache directories are set, so both are ready for whatever the screen touches first.
 */
public class SnapchatActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        User.init(this);
        // Set once per process; the camera and the push receiver only fill them in when unset.
        if (Storage.getExternalCacheDirectory() == null) {
            Storage.setCacheDirectories(getCacheDir(), getExternalFilesDir(null));
        }
    }
}
