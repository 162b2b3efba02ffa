package com.garvirex.snapsave.api;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.model.BroadcastSnap;
import com.garvirex.snapsave.model.ReceivedSnap;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.model.server.BroadcastSnapOpenedEvent;
import com.garvirex.snapsave.model.server.ServerResponse;
import com.garvirex.snapsave.model.server.SnapUpdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Task that will sync up with the server on which snaps have been viewed by the user
 */
public class UpdateSnapsTask extends RequestTask {
    private static final String TASK_NAME = "UpdateSnapsTask";

    private User mUser;
    private Map<String, ReceivedSnap> mSnapViewRecords;

    public UpdateSnapsTask(Context context) {
        super(context);
        Timber.d("UpdateSnapsTask initialized!");
        mUser = User.getInstance(context);
        mUser.scanViewingHistory(context);

        mSnapViewRecords = (Map<String, ReceivedSnap>) ((HashMap<String, ReceivedSnap>) mUser.getSnapsUpdatedSinceLastServerChange()).clone();
    }

    @Override
    protected String getPath() {
        return "/bq/update_snaps";
    }

    @Override
    protected synchronized Bundle getParams() {
        Bundle params = new Bundle();

        Gson gson = new Gson();
        HashMap<String, SnapUpdate> snapUpdates = new HashMap<String, SnapUpdate>();
        ArrayList<BroadcastSnapOpenedEvent> broadcastUpdates = new ArrayList<BroadcastSnapOpenedEvent>();

        SnapUpdate snapUpdate = null;
        for (Map.Entry<String, ReceivedSnap> updatedSnapEntry : mSnapViewRecords.entrySet()) {
            ReceivedSnap snap = updatedSnapEntry.getValue();
            boolean replayed = false;
            if (replayed) {
                snapUpdate = new SnapUpdate(snap.getTimestamp() / 1000, 1);
            } else {
                snapUpdate = new SnapUpdate(snap.getTimestamp() / 1000, 0);
            }

            if (snap instanceof BroadcastSnap) {
                broadcastUpdates.add(new BroadcastSnapOpenedEvent((BroadcastSnap) snap));
            }

            String id = snap.getId();
            snapUpdates.put(id, snapUpdate);
        }

        params.putString("json", gson.toJson(snapUpdates));
        params.putString("username", mUser.getUsername());
        params.putString("added_friends_timestamp", Long.toString(mUser.getLastSeenAddedMeTimestamp()));
        params.putString("events", gson.toJson(broadcastUpdates));
        Timber.d("Events json = %s", gson.toJson(broadcastUpdates));
        return params;
    }

    @Override
    protected String getTaskName() {
        return TASK_NAME;
    }

    @Override
    protected void onSuccess(ServerResponse response) {
        User currentUser = User.getInstanceUnsafe();
        if (currentUser != null) {
            Map<String, ReceivedSnap> updatedSnapsSinceLastServerChange = currentUser.getSnapsUpdatedSinceLastServerChange();

            for (Map.Entry<String, ReceivedSnap> updatedReceivedSnapEntry : mSnapViewRecords.entrySet()) {
                updatedSnapsSinceLastServerChange.remove(updatedReceivedSnapEntry.getValue().getId());
            }
        }
    }

    @Override
    protected void onFail(String message) {

    }
}
