package com.garvirex.snapsave.util.eventbus;

/**
 * Posted when the contact book lookup finished; says whether it found no contacts at all.
 */
public class ContactsOnSnapchatUpdatedEvent {

    private boolean mHasNoContacts;

    public ContactsOnSnapchatUpdatedEvent(boolean hasNoContacts) {
        mHasNoContacts = hasNoContacts;
    }

    public boolean hasNoContacts() {
        return mHasNoContacts;
    }
}
