/*
 * Models one chat message and moves it between three forms: server JSON, a SQLite row, and a
 * list-item view. Rows are read by cursorToMessage and written by getDBEntry with the same column
 * names. The message type is stored as its index in TYPES_ARR. For token types the "isUser" column
 * holds the token id instead of a flag. sendToServer posts the message on a worker thread, then
 * writes the server id and timestamp back into this object and the database. createItemView stores
 * the bubble view so that the worker can later fade it to full opacity.
 */
package com.torvonor.littlecaesars;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {
    private static final String TYPE_TXT = "text";
    private static final String TYPE_IMAGE = "image";
    private static final String TYPE_LC = "local_campaign";
    private static final String TYPE_GEOTRAP = "geotrap";
    private static final String TYPE_VISIT = "visit_reminder";
    private static final String TYPE_BDAY = "birthday";
    /**
     * Array order defines the integer stored in the "isImage" column and passed as mesType (0
     * text, 1 image, 2 to 5 token kinds), so reordering or inserting entries changes the meaning
     * of rows already stored.
     */
    private static final String[] TYPES_ARR = {TYPE_TXT, TYPE_IMAGE, TYPE_LC, TYPE_GEOTRAP, TYPE_VISIT, TYPE_BDAY};
    /**
     * getBody returns this text for image messages in place of the image path or URL.
     */
    private static final String IMAGE_TXT = "sent you an image";

    private String mMessageType;
    private String mMimeType;
    /**
     * Only mUserId gets the "" initializer; mMessageBody and mBrid start null, though both
     * constructors assign all three.
     */
    private String mMessageBody, mBrid, mUserId = "";
    private boolean mIsOwner, mIsBroadcast, mIsFromUser, mIsFromKeyboard;
    /**
     * mRowID is the local SQLite _id; mMessageID is the id the server assigns once the message is
     * sent.
     */
    private long mRowID, mMessageID;
    private boolean mWasSeen = false, mWasSent = false;
    private Date mTimeStamp, mExpDate;
    /**
     * Null until createItemView runs; sendToServer animates it only if it is set by then.
     */
    private ChatBubbleView mBubble;
    private Animation mFadeOut, mFadeIn;
    /**
     * Holds either a local file path or a network URL; bindView chooses how to load it.
     */
    private String mImageUrl;
    private int mTokenId;
    private boolean mIsRedeemed = false, mIsExpired = false;
    private String mExpDateStr;

    /**
     * fromUserOrTid has two meanings: for token types it becomes mTokenId and mIsFromUser is
     * forced false, otherwise 1 means from user. For example, mesType 3 with fromUserOrTid 12
     * gives a geotrap token with id 12. A mesType outside 0 to 5 throws
     * ArrayIndexOutOfBoundsException.
     */
    public ChatMessage(String body, int fromUserOrTid, boolean isSentByBiz, boolean isBc,
                       boolean isSent, boolean isSeen, long time, String brid, String userId, int mesType) {
        mMessageBody = body;
        mIsOwner = isSentByBiz;
        mWasSent = isSent;
        mWasSeen = isSeen;
        mIsBroadcast = isBc;
        mMessageType = TYPES_ARR[mesType];
        // Image messages keep their path or URL in the body column, so it is restored as mImageUrl
        // here.
        if (isImage())
            mImageUrl = body;
        if (isToken()) {
            mTokenId = fromUserOrTid;
            mIsFromUser = false;
        }
        else
            mIsFromUser = (fromUserOrTid == 1);
        // time is epoch milliseconds, matching what getDBEntry stores.
        mTimeStamp = new Date(time);
        mBrid = brid;
        mUserId = userId;
    }

    /**
     * optString returns "" for missing keys, so a missing or non-numeric "id" makes
     * Integer.parseInt throw out of this constructor.
     */
    public ChatMessage(JSONObject json, ChatDBSource dbSource, String sess) {
        mMessageBody = json.optString("body");
        // Only the exact string "0" counts as from the user; any other value, including a missing
        // key, counts as sent by the business.
        mIsFromUser = json.optString("is_sent_by_business").equals("0");
        mIsBroadcast = json.optString("is_broadcast").equals("1");
        mBrid = json.optString("business_id");
        mUserId = json.optString("lb_user_id");
        mMessageID = Integer.parseInt(json.optString("id"));
        // Ownership is decided by the local database for this business id, not by the JSON.
        mIsOwner = dbSource.isOwner(mBrid);

        // message read logic
        if (mIsOwner)
            mWasSeen = !mIsFromUser;
        else
            mWasSeen = mIsFromUser;
        // The branch above marks a message seen exactly when it came from the side this device
        // plays: an owner sees its own business messages, a user sees their own. Anything received
        // from the server is already sent.
        mWasSent = true;

        // Server timestamps are zone-less text in UTC, so the parser must use UTC to produce the
        // right instant; on a parse failure the current time is used instead.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            mTimeStamp = sdf.parse(json.optString("timestamp"));
        } catch (ParseException e) {
            mTimeStamp = new Date();
            e.printStackTrace();
        }
        // Taken as is; an unknown type is not rejected here, and getMessageTypeInt later stores it
        // as 0 (text).
        mMessageType = json.optString("message_type");

        if (isImage()) {
            try {
                // extra_data is a JSON object encoded as a string. If it fails to parse, mImageUrl
                // stays null and the body keeps the server text.
                JSONObject exJson = new JSONObject(json.optString("extra_data"));
                mImageUrl = exJson.optString("picture_url");
                mMessageBody = mImageUrl;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The broad catch means a missing or non-numeric token_id leaves mTokenId at 0 rather than
        // aborting construction.
        if (isToken()) {
            try {
                JSONObject exJson = new JSONObject(json.optString("extra_data"));
                String tokenStr = exJson.optString("token_id");
                setTokenId(Integer.parseInt(tokenStr));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the row the cursor is positioned on, using the column names getDBEntry writes. The row
     * id is set afterwards because the constructor has no parameter for it.
     */
    public static ChatMessage cursorToMessage(Cursor cursor) {
        String mesBody = cursor.getString(cursor.getColumnIndex("body"));
        String mesBrid = cursor.getString(cursor.getColumnIndex("brid"));
        String mesUserId = cursor.getString(cursor.getColumnIndex("user_id"));
        int isFromUserOrTid = cursor.getInt(cursor.getColumnIndex("isUser"));
        boolean isOwner = (cursor.getInt(cursor.getColumnIndex("isOwner")) == 1);
        boolean isBro = (cursor.getInt(cursor.getColumnIndex("isBroadcast")) == 1);
        // Despite its name, the column holds the full type index from TYPES_ARR, not a boolean.
        int mesType = cursor.getInt(cursor.getColumnIndex("isImage")); //Bad column name but eh
        boolean wasSeen = (cursor.getInt(cursor.getColumnIndex("wasSeen")) == 1);
        boolean wasSent = (cursor.getInt(cursor.getColumnIndex("wasSent")) == 1);
        long ts = cursor.getLong(cursor.getColumnIndex("timestamp"));
        long rowID = cursor.getLong(cursor.getColumnIndex("_id"));

        ChatMessage mes = new ChatMessage(mesBody, isFromUserOrTid, isOwner, isBro, wasSent, wasSeen, ts, mesBrid, mesUserId, mesType);
        mes.setRowID(rowID);
        return mes;
    }

    /**
     * Inverse of cursorToMessage. The server message id, mime type, expiry date and redeemed or
     * expired flags are not part of the entry, so they are not persisted through it.
     */
    public ContentValues getDBEntry() {
        ContentValues values = new ContentValues();
        values.put("body", mMessageBody);
        values.put("brid", mBrid);
        values.put("user_id", mUserId);
        // For example, a geotrap token with id 12 stores 12, and a text message from the user
        // stores 1.
        values.put("isUser", getFromUserOrTid());
        values.put("isOwner", mIsOwner ? 1 : 0);
        values.put("isBroadcast", mIsBroadcast ? 1 : 0);
        values.put("isImage", getMessageTypeInt(mMessageType)); //Bad column name but eh
        values.put("wasSeen", mWasSeen ? 1 : 0);
        values.put("wasSent", mWasSent ? 1 : 0);
        values.put("timestamp", mTimeStamp.getTime());
        return values;
    }

    /**
     * Packs either the token id or the from-user flag into one int, as the constructor unpacks it.
     */
    private int getFromUserOrTid() {
        return isToken() ? mTokenId : (mIsFromUser ? 1 : 0);
    }

    /**
     * True for the four types other than text and image.
     */
    public boolean isToken() {
        return mMessageType.equals(TYPE_LC) || mMessageType.equals(TYPE_BDAY) ||
                mMessageType.equals(TYPE_VISIT) || mMessageType.equals(TYPE_GEOTRAP);
    }

    private boolean isImage() {
        return mMessageType.equals(TYPE_IMAGE);
    }

    /**
     * Linear search over TYPES_ARR; an unmatched string returns 0, so it reads back as a text
     * message.
     */
    private static int getMessageTypeInt(String typeStr) {
        for (int i = 0; i < TYPES_ARR.length; i++)
            if (typeStr.equals(TYPES_ARR[i]))
                return i;
        return 0;
    }

    /**
     * Returns immediately; the outcome shows up only through the database update and the bubble
     * fade-in. If the result is null or ERR is not "0", mWasSent stays false and nothing is
     * retried here. The worker writes mWasSent, mMessageID and mTimeStamp while the UI thread may
     * read them.
     */
    public void sendToServer(final ChatDBSource dbSource) {
        new Thread() {
            public void run() {
                JSONObject result;
                if (isImage()) {
                    // 3 == user uploading, 4 == biz uploading
                    int pictype = mIsOwner ? PicUploader.TYPE_CHAT_OWNER : PicUploader.TYPE_CHAT_USER;
                    // mImageUrl is treated as a local file here, and orientation is always passed
                    // as normal.
                    PicUploader up = new PicUploader(pictype, new File(mImageUrl), ExifInterface.ORIENTATION_NORMAL, mBrid, mUserId, "");
                    // mMimeType must be set through setMimeType before sending an image.
                    result = up.executeMultipartPost(mMimeType);
                } else {
                    Map<String, String> param = new HashMap<String, String>();
                    param.put("Session", TorvoNorApplicationClass.mSession);
                    param.put("body", mMessageBody);
                    // An owner sends as the business to one user; a user sends to the business
                    // identified by brid.
                    if (mIsOwner) {
                        param.put("business_id", mBrid);
                        param.put("user_id", mUserId);
                        result = JSONHelper.callFunction("messages/business_sent", param, true);
                    } else {
                        param.put("brid", mBrid);
                        result = JSONHelper.callFunction("messages/user_sent", param, true);
                    }
                }

                if (result != null) {
                    // Success is signalled by ERR being the string "0".
                    if (result.opt("ERR").equals("0")) {
                        mWasSent = true;
                        mMessageID = Integer.parseInt(result.optString("message_id"));
                        if (result.has("timestamp")) {
                            // The server time is in seconds and is converted to milliseconds: 1700
                            // becomes 1700000. mTimeStamp is changed in place, so holders of the
                            // Date returned by getTimeStamp see the new value.
                            mTimeStamp.setTime(result.optLong("timestamp", mTimeStamp.getTime() / 1000) * 1000);
                        }
                        // Records the id in dbSource, then persists the sent flag, id and
                        // timestamp for this message.
                        dbSource.setLastMessageID(mMessageID);
                        dbSource.updateMessage(ChatMessage.this);
                        // Views may only be touched on the UI thread, so the animation is posted
                        // to the bubble.
                        if (mBubble != null)
                            mBubble.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Goes from half to full opacity, releasing the half-opacity
                                    // hold set in createItemView for unsent messages.
                                    mFadeIn = new AlphaAnimation(.5f, 1f);
                                    mFadeIn.setFillAfter(true);
                                    mFadeIn.setDuration(500);
                                    mBubble.startAnimation(mFadeIn);
                                }
                            });
                    }
                }
            }
        }.start();
    }

    /**
     * Inflates a row and assigns mBubble, so sendToServer animates whichever view was created
     * last. User messages go on the left with the avatar inserted before the bubble. Business
     * messages go on the right with the logo appended after it.
     */
    public View createItemView(
            LayoutInflater inflater, ViewGroup parent, BranchInfo brInfo, Bitmap userBmp, String userPicUrl, ListView listView) {
        LinearLayout v =
                (LinearLayout) inflater.inflate(R.layout.chat_list_item, parent, false);

        InstoreLogoView iconView = new InstoreLogoView(v.getContext());
        iconView.setOval(true);
        iconView.setBorderWidth(2);
        iconView.setBorderColor(Color.GRAY);
        iconView.setRealScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout bottomLayout = (LinearLayout) v.findViewById(R.id.chatBottomLayout);
        mBubble = (ChatBubbleView) v.findViewById(R.id.chatBubbleLayout);
        LinearLayout innerLayout = (LinearLayout) v.findViewById(R.id.chatInnerLayout);
        int iconSize = UtilFunctions.dpToPx(v.getResources(), 42);
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(iconSize, iconSize);

        if (mIsFromUser) {
            // Avatar fallbacks in order: the given bitmap, then an asynchronous load from the URL,
            // then the default drawable.
            if (userBmp != null)
                iconView.setImageBitmap(userBmp);
            else if (userPicUrl != null && !userPicUrl.equals(""))
                ImageLoader.getInstance(v.getContext()).DisplayImage(userPicUrl, iconView);
            else {
                Bitmap iconBmp = BitmapFactory.decodeResource(v.getResources(), R.drawable.instore_profile_person);
                iconView.setImageBitmap(iconBmp);
            }
            lp.rightMargin = UtilFunctions.dpToPx(v.getResources(), 7);
            bottomLayout.addView(iconView, 0, lp);
            ((LinearLayout.LayoutParams) bottomLayout.getLayoutParams())
                    .gravity = Gravity.LEFT;
            // User bubbles take the branch's first color; bindView pairs them with white text.
            mBubble.init(ChatBubbleView.DIRECTION_LEFT, brInfo.getColor1());
        } else {
            brInfo.setSmallLogoToView(iconView);
            lp.leftMargin = UtilFunctions.dpToPx(v.getResources(), 7);
            bottomLayout.addView(iconView, lp);
            mBubble.init(ChatBubbleView.DIRECTION_RIGHT, Color.WHITE);

            // Token messages stretch to full width, with a right margin equal to the icon size, so
            // the offer layout is not squeezed.
            if (isToken()) {
                LinearLayout txtLayout = (LinearLayout) v.findViewById(R.id.chatTxtLayout);
                LinearLayout.LayoutParams lpTxt =
                        (LinearLayout.LayoutParams) txtLayout.getLayoutParams();
                lpTxt.rightMargin = iconSize;
                lpTxt.width = LinearLayout.LayoutParams.MATCH_PARENT;
                innerLayout.getLayoutParams().width =
                        LinearLayout.LayoutParams.MATCH_PARENT;
                innerLayout.setGravity(Gravity.RIGHT);
            }
            else
                innerLayout.setGravity(Gravity.LEFT);
            v.setGravity(Gravity.RIGHT);
        }

        // An animation from 0.5 to 0.5 with fillAfter holds an unsent bubble at half opacity until
        // the fade-in after sending.
        if (!mWasSent) {
            mFadeOut = new AlphaAnimation(.5f, .5f);
            mFadeOut.setFillAfter(true);
            mBubble.startAnimation(mFadeOut);
        }
        bindView(v, listView);

        return v;
    }

    /**
     * Looks every view up from v rather than using mBubble, so it fills any row inflated from
     * chat_list_item.
     */
    public void bindView(View v, final ListView listView) {
        ChatBubbleView bubbleLayout = (ChatBubbleView) v.findViewById(R.id.chatBubbleLayout);
        TextView bubbleTxt = (TextView) v.findViewById(R.id.chatBubbleTxt);

        if (isImage()) {
            ImageView iv = (ImageView) v.findViewById(R.id.chatBubbleIm);
            bubbleTxt.setVisibility(View.GONE);
            iv.setVisibility(View.VISIBLE);
            // The XOR is true when the message came from the side this device acts as. In that
            // case, mImageUrl is a local file path and is decoded directly, unless it came from
            // the server as a URL. Otherwise it is fetched remotely.
            boolean isLocal = (mIsOwner ^ mIsFromUser) && !URLUtil.isNetworkUrl(mImageUrl);
            // Local files are decoded synchronously on the calling thread.
            if (mIsFromKeyboard || isLocal) {
                Bitmap bmp = BitmapFactory.decodeFile(mImageUrl);
                iv.setImageBitmap(bmp);
            } else {
                ImageLoader.getInstance(v.getContext()).DisplayImage(mImageUrl, iv, new Runnable() {

                    @Override
                    public void run() {
                        // Once the remote image arrives the row's height changes, so the list is
                        // scrolled to its last item.
                        listView.setSelection(listView.getAdapter().getCount() - 1);

                    }

                });
            }
            // Redraws the bubble around the newly shown image.
            bubbleLayout.invalidate();
        } else {
            bubbleTxt.setText(mMessageBody);
            // White text suits the colored user bubble; black suits the white business bubble.
            if (mIsFromUser)
                bubbleTxt.setTextColor(Color.WHITE);
            else {
                bubbleTxt.setTextColor(Color.BLACK);
            }
        }

        TextView dateTxt = (TextView) v.findViewById(R.id.chatDateTxt);
        // Date and time use the device's locale settings.
        DateFormat sdfDate = android.text.format.DateFormat.getDateFormat(v.getContext());
        DateFormat sdfTime = android.text.format.DateFormat.getTimeFormat(v.getContext());
        String dateStr =
                sdfDate.format(mTimeStamp) + ", " + sdfTime.format(mTimeStamp);
        if (mIsBroadcast) dateStr += " broadcast";
        dateTxt.setText(dateStr);

        TextView expDateTxt = (TextView) v.findViewById(R.id.chatExpireDateTxt);
        // Only token messages show an expiry line.
        if (isToken()) {
            setExpireDateTimeToView(expDateTxt);
            expDateTxt.setVisibility(View.VISIBLE);
        } else
            expDateTxt.setVisibility(View.GONE);
    }

    /**
     * Priority is redeemed, then valid, then expired. A missing expiry date on an unredeemed token
     * shows as expired. Days are compared as yyyyMMdd strings in the default time zone: an expiry
     * later today shows only the time, any other day only the date.
     */
    public void setExpireDateTimeToView(TextView txtView) {
        if (mIsRedeemed) {
            txtView.setText("Redeemed");
            txtView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.instore_chat_offer_redeemed, 0, 0, 0);
        } else if (mExpDate != null && !mIsExpired) {
            txtView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.instore_chat_valid_until, 0, 0, 0);
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
            Calendar today = Calendar.getInstance();
            String expDayStr = dayFormat.format(mExpDate);
            String todayStr = dayFormat.format(today.getTime());
            if (expDayStr.equals(todayStr)) {
                java.text.DateFormat sdfTime = android.text.format.DateFormat.getTimeFormat(txtView.getContext());
                txtView.setText("Valid until " + sdfTime.format(mExpDate));
            } else {
                java.text.DateFormat sdfDate = android.text.format.DateFormat.getDateFormat(txtView.getContext());
                txtView.setText("Valid until " + sdfDate.format(mExpDate));
            }

        } else {
            txtView.setText("Reward Expired");
            txtView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.instore_chat_offer_expired, 0, 0, 0);
        }
    }

    public String getBody() {
        return isImage() ? IMAGE_TXT : mMessageBody;
    }

    public String getBrid() {
        return mBrid;
    }

    public String getUserId() {
        return mUserId;
    }

    public boolean isFromUser() {
        return mIsFromUser;
    }


    public boolean isOwner() {
        return mIsOwner;
    }


    public long getMessageID() {
        return mMessageID;
    }

    public void setMessageID(long mMessageID) {
        this.mMessageID = mMessageID;
    }

    /**
     * Joins brid and user id with no separator.
     */
    public String getKey() {
        return mBrid + mUserId;
    }


    /**
     * Returns the live Date, which sendToServer may change in place.
     */
    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public boolean wasSeen() {
        return mWasSeen;
    }

    /**
     * Changes only this object; getDBEntry must be written to the database for the change to
     * persist.
     */
    public void setWasSeen(boolean mWasSeen) {
        this.mWasSeen = mWasSeen;
    }

    public long getRowID() {
        return mRowID;
    }

    public void setRowID(long mRowID) {
        this.mRowID = mRowID;
    }

    public boolean isFromKeyboard() {
        return mIsFromKeyboard;
    }

    /**
     * A true value makes bindView decode mImageUrl as a local file whatever the ownership flags
     * are.
     */
    public void setIsFromKeyboard(boolean mIsFromKeyboard) {
        this.mIsFromKeyboard = mIsFromKeyboard;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mMimeType) {
        this.mMimeType = mMimeType;
    }

    public int getTokenId() {
        return mTokenId;
    }

    public void setTokenId(int mTokenId) {
        this.mTokenId = mTokenId;
    }

    public Date getExpDate() {
        return mExpDate;
    }

    /**
     * The expiry date and the redeemed and expired flags are set only through these setters and
     * are read by setExpireDateTimeToView.
     */
    public void setExpDate(Date mExpDate) {
        this.mExpDate = mExpDate;
    }

    public boolean isRedeemed() {
        return mIsRedeemed;
    }

    public void setIsRedeemed(boolean mIsRedeemed) {
        this.mIsRedeemed = mIsRedeemed;
    }

    public boolean isExpired() {
        return mIsExpired;
    }

    public void setIsExpired(boolean mIsExpired) {
        this.mIsExpired = mIsExpired;
    }
}
