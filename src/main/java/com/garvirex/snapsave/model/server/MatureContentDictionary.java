/*
 * Holds a title and a message string, which Gson fills from the title and message fields.
 */
package com.garvirex.snapsave.model.server;

import com.google.gson.annotations.SerializedName;

public class MatureContentDictionary {
    @SerializedName("title")
    private String mTitle;
    @SerializedName("message")
    private String mMessage;
}
