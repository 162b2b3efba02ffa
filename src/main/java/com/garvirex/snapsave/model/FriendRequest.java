/*
 * A snap entry that stands for a friend request: its status is forced to FRIEND_REQUEST, its title
 * is the sender, and it reports itself as not clickable.
 */
package com.garvirex.snapsave.model;

public class FriendRequest extends Snap {

    private String mSender;

    public FriendRequest(String fileSignature, long retrievedTimestamp,int mediaType,Snap.ClientSnapStatus status, String sender
            , int displayTime) {
        super(fileSignature, retrievedTimestamp, mediaType, status);
        // Whatever status was passed in, the stored status always ends up FRIEND_REQUEST.
        mClientSnapStatus = ClientSnapStatus.FRIEND_REQUEST;
        this.mSender = sender;
    }

    @Override
    public String getTitle(){
        return mSender;
    }

    public String getSender(){return mSender;}

    @Override
    public boolean isClickable(){
        return false;
    }

}
