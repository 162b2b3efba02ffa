/*
 * Holds the string markers that tag message types in the text and JSON payloads passed between
 * this app and a companion component, plus an interface for objects that convert to and from JSON.
 * The receiver searches incoming data for these markers as substrings, and it writes response
 * markers as the first line of the text it sends out, so each marker must stay distinct.
 */
package com.garvirex.snapsave.projectb;

import org.json.JSONException;

public class Model {

    public static final String MSG_ID = "msgId";

    public static final String FILE_LIST_RQST = "filetransfer-filelist-req";
    public static final String FILE_LIST_RESP = "filetransfer-filelist-rsp";
    public static final String FILE_DOWN_RQST = "filetransfer-image-req";
    public static final String FILE_DOWN_RESP = "filetransfer-image-rsp";

    public static final String ERROR_MESSAGE = "projectb-error-message";

    /**
     * The two list response markers open the outgoing broadcast text, and one friend entry per
     * line follows each.
     */
    public static final String FRIEND_LIST_REQUEST = "projectb-friend-list-req";
    public static final String FRIEND_LIST_RESPONSE = "projectb-friend-list-resp";
    public static final String BEST_FRIEND_LIST_RESPONSE = "projectb-best-friend-list-resp";

    /**
     * Incoming data is checked for each of these markers separately, so a payload containing
     * several of them triggers each matching action in turn.
     */
    public static final String SEND_TIME_SELECTED = "projectb-send-time-sel";
    public static final String SEND_SNAP_REQUEST = "projectb-send-snap-req";
    public static final String CANCEL_SNAP = "projectb-cancel-snap";

    /**
     * fromJSON takes a plain Object, so each implementer must cast it to the JSON type it expects.
     */
    public static interface JsonSerializable {

        /**
         * Return a JSON representation of the object.
         *
         * @throws org.json.JSONException
         */
        public abstract Object toJSON() throws JSONException;

        /**
         * Initialize this object from given JSON object.
         *
         * @throws org.json.JSONException
         */
        public abstract void fromJSON(Object jsonObject) throws JSONException;
    }
}
