package com.garvirex.snapsave.projectb;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON messages of the image download exchange with the companion provider. An answer
 * (Model.FILE_DOWN_RESP) looks like
 * {"msgId": "filetransfer-image-rsp", "result": "success", "reason": "",
 * "downscaledImg": {"id": 7, "name": "photo.jpg", "size": 123456, "data": "<base64>"}}.
 */
public class ImageFetchModelImpl {

    /**
     * An answer to an image request: its message id, the outcome ("success" or an error) with a
     * reason, and on success the downscaled image.
     */
    public static class ImgRespMsg implements Model.JsonSerializable {
        private static final String RESULT = "result";
        private static final String REASON = "reason";
        private static final String DOWNSCALED_IMG = "downscaledImg";

        private String mMessageIdentifier = "";
        private String mResult = "";
        private String mReason = "";
        private TBModelJson mDownscaledImg;

        public String getMessageIdentifier() {
            return mMessageIdentifier;
        }

        public String getResult() {
            return mResult;
        }

        public String getReason() {
            return mReason;
        }

        public TBModelJson getDownscaledImg() {
            return mDownscaledImg;
        }

        @Override
        public Object toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put(Model.MSG_ID, mMessageIdentifier);
            json.put(RESULT, mResult);
            json.put(REASON, mReason);
            if (mDownscaledImg != null) {
                json.put(DOWNSCALED_IMG, mDownscaledImg.toJSON());
            }
            return json;
        }

        @Override
        public void fromJSON(Object jsonObject) throws JSONException {
            JSONObject json = (JSONObject) jsonObject;
            mMessageIdentifier = json.getString(Model.MSG_ID);
            mResult = json.getString(RESULT);
            mReason = json.optString(REASON, "");
            JSONObject image = json.optJSONObject(DOWNSCALED_IMG);
            if (image != null) {
                mDownscaledImg = new TBModelJson();
                mDownscaledImg.fromJSON(image);
            } else {
                mDownscaledImg = null;
            }
        }
    }

    /**
     * One image: id, file name, original size in bytes, and the (downscaled) file as base64.
     */
    public static class TBModelJson implements Model.JsonSerializable {
        private static final String ID = "id";
        private static final String NAME = "name";
        private static final String SIZE = "size";
        private static final String DATA = "data";

        private long mId;
        private String mName = "";
        private long mSize;
        private String mData = "";

        public long getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public long getSize() {
            return mSize;
        }

        public String getData() {
            return mData;
        }

        @Override
        public Object toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put(ID, mId);
            json.put(NAME, mName);
            json.put(SIZE, mSize);
            json.put(DATA, mData);
            return json;
        }

        @Override
        public void fromJSON(Object jsonObject) throws JSONException {
            JSONObject json = (JSONObject) jsonObject;
            mId = json.getLong(ID);
            mName = json.getString(NAME);
            mSize = json.optLong(SIZE, 0);
            mData = json.getString(DATA);
        }
    }
}
