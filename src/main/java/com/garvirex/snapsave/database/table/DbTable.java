/*
 * Saves parts of the User in one SQLite database, one table per DatabaseTable constant, all opened
 * through a single lazily created SQLiteOpenHelper. Each constant wraps a DbTable: ItemTable keeps
 * a list as ordered JSON rows and rebuilds it through the constant's setItems, while
 * SnapFilesTable keeps the ids of loaded received snaps. The two kinds read each other: restoring
 * RECEIVED_SNAPS asks the file tables whether a snap's media is recorded, and populating a file
 * table prunes its ids against the item_id column of received_snaps. Each table instance locks
 * itself during a save or read, and getDatabase locks the class while it opens the helper.
 */
package com.garvirex.snapsave.database.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.model.Friend;
import com.garvirex.snapsave.model.ReceivedSnap;
import com.garvirex.snapsave.model.SentSnap;
import com.garvirex.snapsave.model.Snap;
import com.garvirex.snapsave.model.Story;
import com.garvirex.snapsave.model.User;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * One SQLite table holding a part of the User: its friends, snaps and stories as rows of JSON
 * (in list order, with each item's class), and the ids of received snaps whose image or video is
 * in the cache. safeUpdate replaces the table's rows with what the User holds now; safeUserPopulate
 * hands the rows back to the User. Both log failures instead of throwing.
 */
public abstract class DbTable {

    /**
     * Each constant pairs a table name with the User accessors it saves and restores; values()
     * order is also the order in which onCreate creates the tables and onUpgrade drops them.
     */
    public enum DatabaseTable {
        FRIENDS(new ItemTable<Friend>("friends", Friend.class) {
            List<? extends Friend> getItems(User user) {
                return user.getFriends();
            }
            void setItems(User user, List<Friend> items) {
                // Unlike the other tables, the restored friends are copied into a new ArrayList
                // before the User gets them.
                user.setFriendArray(new ArrayList<Friend>(items));
            }
        }),
        FRIENDS_WHO_ADDED_ME(new ItemTable<Friend>("friends_who_added_me", Friend.class) {
            List<? extends Friend> getItems(User user) {
                return user.getFriendsWhoAddedMe();
            }
            void setItems(User user, List<Friend> items) {
                user.setFriendsWhoAddedMeArray(items);
            }
        }),
        CONTACTS_ON_SNAPCHAT(new ItemTable<Friend>("contacts_on_snapchat", Friend.class) {
            List<? extends Friend> getItems(User user) {
                return user.getContactsOnSnapchat();
            }
            void setItems(User user, List<Friend> items) {
                user.setContactsOnSnapchat(items);
            }
        }),
        CONTACTS_NOT_ON_SNAPCHAT(new ItemTable<Friend>("contacts_not_on_snapchat", Friend.class) {
            List<? extends Friend> getItems(User user) {
                return user.getContactsNotOnSnapchat();
            }
            void setItems(User user, List<Friend> items) {
                user.setContactsNotOnSnapchat(items);
            }
        }),
        SENT_SNAPS(new ItemTable<SentSnap>("sent_snaps", SentSnap.class) {
            List<? extends SentSnap> getItems(User user) {
                return user.getSentSnaps();
            }
            void setItems(User user, List<SentSnap> items) {
                user.setSentSnaps(items);
            }
        }),
        RECEIVED_SNAPS(new ItemTable<ReceivedSnap>("received_snaps", ReceivedSnap.class) {
            List<? extends ReceivedSnap> getItems(User user) {
                return user.getReceivedSnaps();
            }
            /**
             * A snap saved while loading, or whose media was never recorded as cached, is loaded
             * again.
             */
            void setItems(User user, List<ReceivedSnap> items) {
                for (ReceivedSnap snap : items) {
                    // SNAP_IMAGE_FILES and SNAP_VIDEO_FILES are declared after this constant, but
                    // they are only read when setItems runs, after the enum is fully built.
                    SnapFilesTable files = (SnapFilesTable) (snap.isVideo() ? SNAP_VIDEO_FILES : SNAP_IMAGE_FILES).getTable();
                    // For example, a loaded, unviewed image snap whose id is missing from
                    // snap_image_files is reset. A snap that has been viewed keeps its state
                    // whatever the file table holds.
                    if (snap.isLoading() || (snap.isLoaded() && !snap.hasBeenViewed() && !files.holds(snap.getId()))) {
                        snap.markUnviewedAndUnloaded();
                    }
                }
                user.setReceivedSnaps(items);
            }
        }),
        SNAP_IMAGE_FILES(new SnapFilesTable("snap_image_files", false)),
        SNAP_VIDEO_FILES(new SnapFilesTable("snap_video_files", true)),
        MY_STORIES(new ItemTable<Story>("my_stories", Story.class) {
            List<? extends Story> getItems(User user) {
                return user.getMyStoriesForDatabase();
            }
            void setItems(User user, List<Story> items) {
                user.setMyStoriesFromDatabase(items);
            }
        }),
        FRIENDS_STORIES(new ItemTable<Story>("friends_stories", Story.class) {
            List<? extends Story> getItems(User user) {
                return user.getFriendsStoriesForDatabase();
            }
            void setItems(User user, List<Story> items) {
                user.setFriendsStoriesFromDatabase(items);
            }
        });

        private final DbTable mTable;

        /**
         * Every table object is built once, inside the enum, so each table has exactly one
         * instance and one lock.
         */
        DatabaseTable(DbTable table) {
            mTable = table;
        }

        public DbTable getTable() {
            return mTable;
        }
    }

    private static final String DATABASE_NAME = "snapsave.db";
    /**
     * Raising this number makes the helper run onUpgrade, which drops every table and all saved
     * rows with it.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Shared by every table and guarded by the class lock in getDatabase.
     */
    private static SQLiteOpenHelper sHelper;

    protected final String mName;

    protected DbTable(String name) {
        mName = name;
    }

    /**
     * Inserted as is between the parentheses of CREATE TABLE.
     */
    protected abstract String getColumns();

    protected abstract void update(SQLiteDatabase db, User user);

    protected abstract void populate(SQLiteDatabase db, User user);

    /**
     * Synchronized on the table instance: two saves of the same table can't interleave, while
     * saves of different tables can run at the same time.
     */
    public synchronized void safeUpdate(User user) {
        SQLiteDatabase db = getDatabase();
        // With no database (no context yet) or no user, nothing is changed and the old rows stay.
        if (db == null || user == null) {
            return;
        }
        // The delete and the re-insert share one transaction. If update throws,
        // setTransactionSuccessful is skipped, endTransaction rolls back and the previous rows
        // survive.
        db.beginTransaction();
        try {
            db.delete(mName, null, null);
            update(db, user);
            db.setTransactionSuccessful();
        } catch (RuntimeException e) {
            Timber.e("Saving table %s failed: %s", mName, e);
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void safeUserPopulate(User user) {
        SQLiteDatabase db = getDatabase();
        if (db == null || user == null) {
            return;
        }
        try {
            // If reading throws, the error is logged and the User keeps whatever it held before
            // the call.
            populate(db, user);
        } catch (RuntimeException e) {
            Timber.e("Reading table %s failed: %s", mName, e);
        }
    }

    /**
     * The app's database, created with every table on first use; null without a context.
     */
    private static synchronized SQLiteDatabase getDatabase() {
        if (sHelper == null) {
            Context context = User.getContext();
            if (context == null) {
                Timber.w("No context to open the database with");
                return null;
            }
            // onCreate runs only when the database file is first created, and it creates every
            // table listed in DatabaseTable.
            sHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    for (DatabaseTable table : DatabaseTable.values()) {
                        db.execSQL("CREATE TABLE " + table.mTable.mName + " (" + table.mTable.getColumns() + ")");
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    // An upgrade keeps no data: every table is dropped and then recreated empty.
                    for (DatabaseTable table : DatabaseTable.values()) {
                        db.execSQL("DROP TABLE IF EXISTS " + table.mTable.mName);
                    }
                    onCreate(db);
                }
            };
        }
        // The first call opens the file, creating it and its tables if needed; later calls reuse
        // the same helper.
        return sHelper.getWritableDatabase();
    }

    /**
     * A list of the User's as JSON rows, each with its position, id and class (so a BroadcastSnap
     * comes back as one).
     */
    private abstract static class ItemTable<T> extends DbTable {
        /**
         * The base class of the items. A row's stored class must be this class or one of its
         * subclasses.
         */
        private final Class<T> mItemClass;
        private final Gson mGson = new Gson();

        ItemTable(String name, Class<T> itemClass) {
            super(name);
            mItemClass = itemClass;
        }

        abstract List<? extends T> getItems(User user);

        abstract void setItems(User user, List<T> items);

        @Override
        protected String getColumns() {
            return "position INTEGER, item_id TEXT, item_class TEXT, json TEXT";
        }

        @Override
        protected void update(SQLiteDatabase db, User user) {
            List<? extends T> items = getItems(user);
            // With a null list the table stays empty, because safeUpdate has already deleted its
            // rows.
            if (items == null) {
                return;
            }
            int position = 0;
            // The loop runs over a copy of the User's list, so the rows written are a snapshot
            // taken at this point.
            for (T item : new ArrayList<T>(items)) {
                ContentValues values = new ContentValues();
                // Rows get positions 0, 1, 2, … in list order, and populate sorts on this column
                // to rebuild the same order.
                values.put("position", position++);
                // Friends are keyed by username and every other item by its snap id.
                // SnapFilesTable.populate matches received snap ids against this column.
                values.put("item_id", item instanceof Friend ? ((Friend) item).getUsername() : ((Snap) item).getId());
                // The runtime class is stored, not mItemClass, so a subclass item comes back as
                // that subclass.
                values.put("item_class", item.getClass().getName());
                values.put("json", mGson.toJson(item));
                db.insert(mName, null, values);
            }
        }

        @Override
        protected void populate(SQLiteDatabase db, User user) {
            List<T> items = new ArrayList<T>();
            Cursor cursor = db.query(mName, new String[]{"item_class", "json"}, null, null, null, null, "position");
            try {
                while (cursor.moveToNext()) {
                    try {
                        // A row whose class is unknown, or is not a subclass of mItemClass, is
                        // skipped with a warning. Malformed JSON is not caught here; it reaches
                        // safeUserPopulate, so setItems is skipped for the whole table.
                        Class<? extends T> itemClass = Class.forName(cursor.getString(0)).asSubclass(mItemClass);
                        items.add(mGson.fromJson(cursor.getString(1), itemClass));
                    } catch (ClassNotFoundException | ClassCastException e) {
                        Timber.w("Skipping a row of %s: %s", mName, e);
                    }
                }
            } finally {
                // The cursor is closed even when reading a row throws.
                cursor.close();
            }
            // An empty table still calls setItems, with an empty list.
            setItems(user, items);
        }
    }

    /**
     * The ids of the received snaps whose image (or video) has been loaded into the cache.
     */
    private static class SnapFilesTable extends DbTable {
        /**
         * Decides which received snaps this table records: videos when true, images when false.
         */
        private final boolean mForVideos;

        SnapFilesTable(String name, boolean forVideos) {
            super(name);
            mForVideos = forVideos;
        }

        @Override
        protected String getColumns() {
            // The primary key allows each snap id only once.
            return "snap_id TEXT PRIMARY KEY";
        }

        @Override
        protected void update(SQLiteDatabase db, User user) {
            // Only loaded snaps of this table's kind are written. Because safeUpdate deletes the
            // rows first, ids of snaps that are no longer loaded disappear.
            for (ReceivedSnap snap : user.getReceivedSnaps()) {
                if (snap.isLoaded() && snap.isVideo() == mForVideos) {
                    ContentValues values = new ContentValues();
                    values.put("snap_id", snap.getId());
                    // CONFLICT_REPLACE turns a repeated id into a single row instead of a failed
                    // insert.
                    db.insertWithOnConflict(mName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
        }

        /**
         * Drops the ids of snaps no longer saved.
         */
        @Override
        protected void populate(SQLiteDatabase db, User user) {
            // The IS NOT NULL filter is needed: in SQL, NOT IN over a list that contains NULL
            // matches no row, so without it no id would ever be dropped.
            db.delete(mName, "snap_id NOT IN (SELECT item_id FROM "
                    + DatabaseTable.RECEIVED_SNAPS.mTable.mName + " WHERE item_id IS NOT NULL)", null);
        }

        /**
         * Called from RECEIVED_SNAPS.setItems while another table holds its own lock; this method
         * locks only this file table.
         */
        synchronized boolean holds(String snapId) {
            SQLiteDatabase db = getDatabase();
            if (db == null || snapId == null) {
                return false;
            }
            Cursor cursor = db.query(mName, new String[]{"snap_id"}, "snap_id = ?", new String[]{snapId},
                    null, null, null);
            try {
                // Any matching row means the snap's media was recorded as cached. An empty result
                // gives false.
                return cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        }
    }
}
