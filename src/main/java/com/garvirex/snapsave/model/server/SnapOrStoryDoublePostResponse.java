/*
 * Gson-style response holder that pairs a success flag with a PostStoryTask JSON payload.
 */
package com.garvirex.snapsave.model.server;

import com.garvirex.snapsave.api.PostStoryTask;

public class SnapOrStoryDoublePostResponse {
    public boolean success;
    public PostStoryTask.PostStoryJsonResponse json;
}
