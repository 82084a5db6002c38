package com.torvonor.littlecaesars;

import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/**
 * ChatConversation is a list of chat messages exchanged, and it's associated
 * with a unique brid/userID pair.
 * The role of the local user (as user or owner) is dependent on the brid. (which biz)
 */
public class ChatConversation {
    /**
     * 180 * 1000 ms is three minutes. A message stamped less than that from the current time shows
     * "Now".
     */
    private static final long NOW_TIME_DIFF = 180 * 1000;
    private String mUserId;
    private String mBrid;
    private ArrayList<ChatMessage> mMessages;
    private Date mLastMessageTS = new Date(0);
    private int mNumUnSeen = 0;

    public ChatConversation(String brid, String userId) {
        mBrid = brid;
        mUserId = userId;
        mMessages = new ArrayList<>();
    }

    public ChatConversation(String brid, String userId, ChatMessage firstMes) {
        this(brid, userId);
        addMessage(firstMes);
    }

    public synchronized void addMessage(ChatMessage mes) {
        mMessages.add(mes);
        // The unseen count only grows here and only drops in resetUnseen.
        if (!mes.wasSeen())
            mNumUnSeen++;

        // mLastMessageTS starts at epoch 0, so any later first message replaces it.
        if (mLastMessageTS == null || mes.getTimeStamp().after(mLastMessageTS)) {
            mLastMessageTS = mes.getTimeStamp();
        } else if (!mes.isFromKeyboard()) {
            // insert the new message into the correct location based on its
            // time stamp.
            // sometimes the messages are received in the wrong order.
            // so we need to re-order them
            for (int i = mMessages.size() - 1;
                 i > 0 && mes.getTimeStamp().before(mMessages.get(i-1).getTimeStamp());
                 i--) {
                Collections.swap(mMessages, i, i-1);
            }
        }
    }

    public Date getLastMessageTS() {
        return mLastMessageTS;
    }
    public String getBrid() { return mBrid; }
    public String getUserId() {
        return mUserId;
    }
    public ChatMessage getMessage(int pos) {
        return mMessages.get(pos);
    }
    public int getSize() {
        return mMessages.size();
    }
    public boolean hasMessages() {
        return (mMessages.size() > 0);
    }
    public int getNumUnseen() { return mNumUnSeen; }

    /**
     * The count is zeroed at once. The seen flags and database rows are updated on a separate
     * thread, so the caller never waits on database writes.
     */
    public synchronized void resetUnseen(final ChatDBSource dbSource) {
        mNumUnSeen = 0;
        // a copy taken under the lock: addMessage may add to the list while the thread runs
        final ArrayList<ChatMessage> messages = new ArrayList<>(mMessages);
        // write to database that this conversation was seen
        new Thread() {public void run() {
            for (ChatMessage mes : messages) {
                if (!mes.wasSeen()) {
                    mes.setWasSeen(true);
                    dbSource.updateMessage(mes);
                }
            }
        }}.start();
    }

    public String getLastMessageBody() {
        // Returns "" for an empty conversation.
        return hasMessages() ? mMessages.get(getSize()-1).getBody() : "";
    }

    public void setTimeStr(TextView v) {
        if (hasMessages()) {
            // Comparing "yyyyMMdd" strings tells whether two instants fall on the same calendar
            // day in the default time zone.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
            Date tsDate = getLastMessageTS();
            Calendar cal = Calendar.getInstance();
            if (fmt.format(tsDate).equals(fmt.format(cal.getTime()))) {
                // Taking the absolute value lets a timestamp slightly ahead of the device clock
                // also show "Now".
                if (Math.abs(cal.getTimeInMillis() - tsDate.getTime()) < NOW_TIME_DIFF) {
                    v.setText("Now");
                } else {
                    java.text.DateFormat sdfTime = android.text.format.DateFormat.getTimeFormat(v.getContext());
                    v.setText(sdfTime.format(tsDate));
                }
            } else {
                // Now minus one day. Calendar.add rolls across month and year boundaries, so 1
                // January compares against 31 December.
                cal.add(Calendar.DAY_OF_YEAR, -1);
                if (fmt.format(tsDate).equals(fmt.format(cal.getTime()))) {
                    v.setText("Yesterday");
                } else {
                    java.text.DateFormat sdfDate = android.text.format.DateFormat.getDateFormat(v.getContext());
                    v.setText(sdfDate.format(tsDate));
                }
            }
        } else {
            v.setText("");
        }
    }
}
