/*
 * Keeps chat messages both in the SQLite table "chatMessages" and in an in-memory ChatCache,
 * sending each message to the owner or user side of the cache by a per-business flag kept in
 * shared preferences. open() starts a background thread that loads stored rows on the first open,
 * then fetches the owned businesses, then starts a PollingThread that repeatedly calls
 * messages/get with the highest message id seen so far. Fetched messages are posted to the
 * Handler's thread, inserted into the database and cache, and reported to the listener while one
 * is shown. mIsOpen gates all database work, and mFetchLock keeps fetches to one at a time.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ChatDBSource keeps the chat messages in the local database and in memory,
 * and polls the server for new ones.
 */
public class ChatDBSource {
    private static final String TAG = "ChatDBSource";
    /**
     * Milliseconds between polls (30 s); skipped when a fetch returns a full batch.
     */
    private static final long POLL_SERVER_INTERVAL = 30000;
    /**
     * Used as a prefix: the brid is appended, so "B1" gives its own boolean key KEY_OWNED_BIZ +
     * "B1".
     */
    private static final String KEY_OWNED_BIZ = "com.torvonor.littlecaesars.ownedBizSet";
    private static final String KEY_MESSAGE_ID = "com.torvonor.littlecaesars.messageID";

    // Database fields
    private SQLiteDatabase database;
    private ChatSQLiteHelper dbHelper;
    private boolean mIsOpen;
    private boolean mIsPolling = false;
    private boolean mIsShown = false;
    /**
     * Highest server message id seen, sent as message_id; 0 means nothing has been fetched yet.
     */
    private long mLastMessageID;
    private String mSession;
    private PollingThread mPollThread;
    private ChatCache mCache = new ChatCache();
    private ChatMessageListener mMessageListener;
    private SharedPreferences mPrefrences;
    /**
     * Bound to the looper of the thread that constructs this object; everything posted here runs
     * on that thread.
     */
    private Handler mHandler = new Handler();
    private final Object mFetchLock = new Object();
    private static ChatDBSource mInstance;

    /**
     * Ensures the stored rows are loaded into the cache only once per instance, even after close()
     * and a later open().
     */
    private boolean mFirstOpen = true;
    private boolean mFirstFetch = false;

    /**
     * Returns null while the session is null or empty; the first valid call fixes the session, and
     * later calls return that same instance.
     */
    public static ChatDBSource getInstance(Context context) {
        String session = TorvoNorApplicationClass.mSession;
        if (session == null || session.equals(""))
            return null;
        if (mInstance == null)
            mInstance = new ChatDBSource(context, session);
        return mInstance;
    }

    public ChatDBSource(Context context, String session) {
        dbHelper = new ChatSQLiteHelper(context);
        mSession = session;
        mPrefrences = PreferenceManager.getDefaultSharedPreferences(context);
        // Restores the persisted cursor so polling resumes after the last message already stored.
        mLastMessageID = mPrefrences.getLong(KEY_MESSAGE_ID, 0);
    }

    public void setMessageListener(ChatMessageListener listener) {
        mMessageListener = listener;
        mIsShown = true;
    }

    /**
     * Only clears mIsShown; the listener reference is kept but no longer called.
     */
    public void detatchtMessageListener() {
        mIsShown = false;
    }

    public long getLastMessageID() {
        return mLastMessageID;
    }

    synchronized public void setLastMessageID(long lastID) {
        mLastMessageID = lastID;
        // commit() writes the preference synchronously before returning.
        mPrefrences.edit().putLong(KEY_MESSAGE_ID, mLastMessageID).commit();
    }

    public boolean open() throws SQLException {
        UtilFunctions.logIfDebug(TAG, "openning... mFirstOpen = " + mFirstOpen);
        // A second open() returns false without starting another loader or poller.
        if (mIsOpen)
            return false;
        mIsOpen = true;
        database = dbHelper.getWritableDatabase();

        // start the polling threads here
        new Thread() {
            public void run() {
                if (mFirstOpen) {
                    UtilFunctions.logIfDebug(TAG, "calling getAllMessagesFromDB... mFirstOpen = " + mFirstOpen);
                    mFirstOpen = false;
                    getAllMessagesFromDB();
                }

                // ownership first (on this thread): the first messages/get is filed by it
                fetchOwnedBusinesses();
                startPolling();
            }
        }.start();

        return true;
    }

    public void close() {
        UtilFunctions.logIfDebug(TAG, "closing ");
        // Clearing the flag first makes an in-flight fetch drop its result at its mIsOpen check.
        mIsOpen = false;
        dbHelper.close();

        // Only clears the flag; the polling thread exits after its current fetch or sleep, up to
        // 30 s later.
        stopPolling();
    }

    private void startPolling() {
        if (mIsPolling)
            return;
        mIsPolling= true;
        // If open() follows close() before the old thread has exited, that thread sees mIsPolling
        // true again and keeps running, so no second thread is created.
        if (mPollThread == null || mPollThread.isRunning == false) {
            mPollThread = new PollingThread();
            mPollThread.start();
        }
    }

    private void stopPolling() {
        mIsPolling = false;
    }

    public int getNumNewDisplay(String brid) {
        // Owners get the cached count for the business; users get the unseen count of their own
        // conversation.
        return isOwner(brid) ?
                mCache.getNumNewCons(brid) :
                getUserConversation(brid).getNumUnseen();
    }

    public ArrayList<ChatUserInfo> getUsersList(String brid) {
        return mCache.getUsersList(brid);
    }

    public ArrayList<ChatUserInfo> getUsersListSortByTS(String brid) {
        return mCache.getUsersListSortByTS(brid);
    }

    public ChatConversation getUserConversation(String brid) {
        return mCache.getUserConversation(brid);
    }

    public ChatConversation getOwnerConversation(String brid, String userID) {
        return mCache.getOwnerConversation(brid, userID);
    }

    private void addMessageToMemory(ChatMessage mes) {
        // Routing depends on preference flags written by fetchOwnedBusinesses, so messages for a
        // business not yet known as owned go to the user side.
        if (isOwner(mes.getBrid())) {
            mCache.addOwnerMessage(mes);
        } else {
            mCache.addUserMessage(mes);
        }
    }

    /**
     * Reopens lazily when closed, which also restarts loading and polling.
     */
    synchronized public long insertNewMessage(ChatMessage mes) {
        UtilFunctions.logIfDebug(TAG, "insertNewMessage... mIsOpen = " + mIsOpen);
        if (!mIsOpen) {
            open();
        }

        // The cursor only ever moves upward.
        if (mes.getMessageID() > mLastMessageID) {
            mLastMessageID = mes.getMessageID();
        }

        addMessageToMemory(mes);

        // insert returns -1 on failure, and that value is still stored as the row id.
        long rowId = database.insert("chatMessages",
                null, mes.getDBEntry());

        mes.setRowID(rowId);

        return rowId;
    }

    synchronized public void updateMessage(ChatMessage mes) {
        if (!mIsOpen) return;
        // The row is matched by the _id saved at insert time.
        database.update("chatMessages",
                mes.getDBEntry(),
                "_id='" + mes.getRowID() + "'", null);
    }

    /**
     * Synchronized on this object, like insertNewMessage, so loading and inserting don't
     * interleave.
     */
    synchronized public void getAllMessagesFromDB() {
        if (!mIsOpen) return;
        Cursor cursor = database.query("chatMessages",
                null, null, null, null, null, null);
        UtilFunctions.logIfDebug(TAG, "getAllMessagesFromDB... count = " + cursor.getCount());
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ChatMessage mes = ChatMessage.cursorToMessage(cursor);
            addMessageToMemory(mes);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        UtilFunctions.logIfDebug(TAG, "getAllMessagesFromDB finished");
    }

    public boolean isOwner(String brid) {
        // Businesses never listed as owned default to false, i.e. the user side.
        return mPrefrences.getBoolean(KEY_OWNED_BIZ + brid, false);
    }

    private void fetchOwnedBusinesses() {
        // Called with run() rather than start(), so the body executes on the calling thread before
        // the caller continues.
        new Thread() {
            public void run() {
                Map<String, String> param = new HashMap<String, String>();
                param.put("Session", mSession);
                UtilFunctions.logIfDebug(TAG, "fetching owned biz...");
                JSONObject result = JSONHelper.callFunction("owned_businesses/get", param);
                // The business list and crm object are read only when ERR equals "0".
                if (result.opt("ERR").equals("0")) {
                    JSONArray ownedBiz = result.optJSONArray("owned_businesses");
                    JSONObject crmJson = result.optJSONObject("crm");
                    if (ownedBiz != null && ownedBiz.length() > 0) {
                        // remember which businesses are owned, and load their user lists
                        UtilFunctions.logIfDebug(TAG, "has owned biz!");
                        for (int i=0; i<ownedBiz.length(); i++) {
                            String brid = ownedBiz.optString(i);
                            // Flags are only ever set to true here; none are cleared.
                            mPrefrences.edit().putBoolean(KEY_OWNED_BIZ + brid, true).commit();
                        }
                        Iterator<String> iter = crmJson.keys();
                        while (iter.hasNext()) {
                            String brid = iter.next();
                            JSONArray usrArr = crmJson.optJSONArray(brid);
                            mCache.addUserList(brid, usrArr);
                        }
                    }
                }

                UtilFunctions.logIfDebug(TAG, "finished owned biz...");
                // The listener is told even when the request failed, with hasToken false.
                if (mIsShown && mMessageListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mMessageListener.onNewMessage(false);
                        }
                    });
                }
            }
        }.run();
    }

    /**
     * Runs one fetch on a new thread, waiting on mFetchLock if a polling fetch is in progress.
     */
    public void fetchMessagesNow() {
        new Thread() {
            public void run() {
                synchronized (mFetchLock) {
                    fetchMessagesFromServer();
                }
            }
        }.start();
    }

    /**
     * Returning true means a batch of 1000 or more may be incomplete, and the polling loop fetches
     * again without sleeping. Any other result, including errors, returns false. Callers hold
     * mFetchLock, so fetches run one at a time while inserts need not wait for the network.
     */
    private boolean fetchMessagesFromServer() {
        Map<String, String> param = new HashMap<String, String>();
        param.put("Session", mSession);
        param.put("message_id", String.valueOf(mLastMessageID));

        // A zero cursor marks this as the first fetch, whose messages are treated as already seen.
        if (mLastMessageID == 0)
            mFirstFetch = true;

        UtilFunctions.logIfDebug(TAG, "fetching messages...");
        JSONObject result = JSONHelper.callFunction("messages/get", param);
        // if we have stopped the polling, no need to proceed. It has to be
        // after everything finished and before adding the messages.
        if (!mIsOpen) return false;

        if (mIsOpen && result.opt("ERR").equals("0")) {
            final JSONArray userMsg = result.optJSONArray("user_msg");
            final JSONArray ownerMsg = result.optJSONArray("owned_businesses_msg");
            // Captured now because mFirstFetch may be reset before the posted runnable runs.
            final boolean firstFetch = mFirstFetch;
            // The cursor moves on now, so a fetch that follows before the insert asks only for newer ones.
            for (JSONArray arr : new JSONArray[] {userMsg, ownerMsg})
                for (int i = 0; arr != null && i < arr.length(); i++)
                    mLastMessageID = Math.max(mLastMessageID, arr.optJSONObject(i).optLong("id"));

            // insert the messages on the UI thread
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    insertMessageArray(userMsg, firstFetch);
                    insertMessageArray(ownerMsg, firstFetch);
                }
            });

            // if we have got 1000 messages at once. We might have not gotten
            // all the messages. So we immediately query for new messages again
            if (ownerMsg != null && ownerMsg.length() >= 1000)
                return true;
            // E.g. 1000 user messages return true, so the polling loop fetches again at once.
            if (userMsg != null && userMsg.length() >= 1000)
                return true;
        }
        // Reached only on non-full results; after a full batch mFirstFetch stays set, so the
        // following batches are also marked seen.
        mFirstFetch = false;
        return false;
    }

    private void insertMessageArray(JSONArray mesArr, boolean firstFetch) {
        // A null or empty array inserts nothing and triggers no listener call.
        if (mesArr == null || mesArr.length() <= 0)
            return;
        UtilFunctions.logIfDebug(TAG, "insertMessageArray mesArr.length() = " + mesArr.length());
        boolean hasTok = false;
        for (int i=0; i<mesArr.length(); i++) {
            try {
                UtilFunctions.logIfDebug(TAG, "inserting message. i = " + i);
                // A malformed entry throws and is skipped by the catch; the remaining entries are
                // still inserted.
                ChatMessage mes = new ChatMessage(mesArr.getJSONObject(i), this, mSession);
                if (mes.isToken())
                    hasTok = true;
                if (firstFetch) {
                    // Keeps existing history from counting as unread on a fresh start.
                    mes.setWasSeen(true);
                }
                insertNewMessage(mes);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Persists the cursor once per array rather than once per message.
        mPrefrences.edit().putLong(KEY_MESSAGE_ID, mLastMessageID).commit();

        // Posted once per non-empty array, so a single fetch can notify up to twice.
        if (mIsShown && mMessageListener != null) {
            final boolean hasTokFinal = hasTok;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mMessageListener.onNewMessage(hasTokFinal);
                }
            });
        }
        UtilFunctions.logIfDebug(TAG, "insertMessageArray finished. mLastMessageID = " + mLastMessageID);
    }

    private class PollingThread extends Thread {
        /**
         * Set false once the loop ends, letting startPolling create a fresh thread.
         */
        public boolean isRunning = true;
        public void run() {
            while (mIsPolling) {
                boolean isFull;
                synchronized (mFetchLock) {
                    isFull = fetchMessagesFromServer();
                }
                if (!isFull) {
                    try {
                        sleep(POLL_SERVER_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            isRunning = false;
        }
    }

    public interface ChatMessageListener {
        /**
         * hasToken is true when any message inserted from that array reported isToken.
         */
        public void onNewMessage(boolean hasToken);
    }
}
