/*
 * BranchInfo holds one branch's identity, brand colors, location and membership state, filled from
 * several JSON shapes: a member/branch pair, the map feed, a content payload through setContent,
 * and an in-store payload through setInstoreInfo. It turns the colors into Android color lists,
 * drawables and a category drawable id for the UI. Instances move between components as a
 * Parcelable, but only part of the state is written, so review data, on-site flags, social URLs,
 * the logo bitmap, cover URL, join date, punches left, notificationLevel and isNative come back as
 * defaults after unparceling. Each JSON constructor and setContent ends with removeNulls, so phone
 * and address never hold the text "null".
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.StateSet;
import android.view.View;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class contains Branch info.
 */
public class BranchInfo implements Parcelable{

    /**
     * Parses the joined-at timestamps as year-month-day followed by 24-hour time; one instance is
     * shared by every BranchInfo.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Stays 0 unless a JSON distance is parsed; an unparsable value becomes Integer.MAX_VALUE, so
     * unknown distances compare as the largest possible.
     */
    private int distance = 0;
    /**
     * The map constructor falls back to QR only when the key is absent, while setContent and
     * setInstoreInfo store an empty string instead; readFromParcel overwrites this default.
     */
    private String punchMethod = PUNCH_METHOD_QR;
    /**
     * Only the string-based constructor sets this; every other path, including unparceling, leaves
     * it false.
     */
    private boolean isNative = false;
    /**
     * Kept at 1 unless a member's JSON carries a notification distance; it is not parceled, so an
     * unparceled copy always reports 1.
     */
    private int notificationLevel = 1;

    /**
     * Rebuilds an instance from a Parcel written by writeToParcel, through CREATOR.
     */
    public BranchInfo(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(branchID);
        dest.writeString(branchName);
        dest.writeString(businessID);
        dest.writeString(desc);
        dest.writeString(icon);
        dest.writeString(fbID);
        dest.writeString(websiteUrl);
        dest.writeString(address);
        dest.writeString(branchPhone);
        dest.writeString(joinReward);
        dest.writeString(String.valueOf(isMember));
        dest.writeInt(color1);
        dest.writeInt(color2);
        dest.writeInt(buttonColor);
        dest.writeInt(buttonTextColor);
        dest.writeString(String.valueOf(mainIconColored));
        dest.writeString(largeLogoUrl);
        dest.writeString(smallLogoUrl);
        dest.writeDouble(branchLat);
        dest.writeDouble(branchLong);
        dest.writeInt(distance);
        dest.writeString(punchMethod);
        dest.writeString(tokenType);
    }

    /**
     * Reads fields in the same order writeToParcel wrote them; any mismatch shifts every later
     * value into the wrong field.
     */
    private void readFromParcel(Parcel in) {
        branchID = in.readString();
        branchName = in.readString();
        businessID = in.readString();
        desc = in.readString();
        icon = in.readString();
        fbID = in.readString();
        websiteUrl = in.readString();
        address = in.readString();
        branchPhone = in.readString();
        joinReward = in.readString();
        // Decodes the boolean written as text: only the exact string "true" yields true.
        isMember = (in.readString().equals("true"));
        color1 = in.readInt();
        color2 = in.readInt();
        buttonColor = in.readInt();
        buttonTextColor = in.readInt();
        mainIconColored = (in.readString().equals("true"));
        largeLogoUrl = in.readString();
        smallLogoUrl = in.readString();
        branchLat = in.readDouble();
        branchLong = in.readDouble();
        distance = in.readInt();
        punchMethod = in.readString();
        tokenType = in.readString();
    }

    /**
     * Required by the Parcelable contract so the framework can rebuild BranchInfo objects and
     * arrays from a Parcel.
     */
    public static final Creator<BranchInfo> CREATOR = new Creator<BranchInfo>() {
        public BranchInfo createFromParcel(Parcel in) {
            return new BranchInfo(in);
        }

        public BranchInfo[] newArray(int size) {
            return new BranchInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }


    private String branchID;
    private String branchName;
    private String businessID;
    private String desc;
    private String icon;
    private String fbID;
    private String websiteUrl;
    private String address;
    private String branchPhone;
    private String joinReward;
    private String tokenType;
    private boolean isMember;
    private int color1;
    private int color2;
    private int buttonColor;
    private int buttonTextColor;

    private boolean isOnSite;
    private boolean isAndroidActive;
    private boolean alreadyPunched;
    private boolean alreadyShared;
    private boolean hasPending;
    private boolean hasPictures;
    private boolean isChatEnabled;

    private int reviewCnt;
    private int reviewVal;

    private String largeLogoUrl;
    private String smallLogoUrl;

    private String userStatus;

    private double branchLat;
    private double branchLong;
    private boolean mainIconColored;

    /**
     * Set from outside through setSmallLogoBmp and never parceled; while it is null,
     * setSmallLogoToView draws a generated icon instead.
     */
    private Bitmap smallLogoBmp;

    /**
     * Keyed by social type and filled only by setInstoreInfo; entries are added or overwritten but
     * never removed.
     */
    private Map<String, String> mSocialUrls = new HashMap<String, String>();

    private String coverPicUrl;

    private Calendar joinedAt;

    private int punchesLeft;

    public static final String PUNCH_METHOD_WALKIN = "walkin";
    public static final String PUNCH_METHOD_QR = "qr";

    public static final String TOKEN_TYPE_JOIN = "join";
    public static final String TOKEN_TYPE_PUNCHCARD = "punchcard";

    /**
     * Uses the same id for both branch and business. If the color string cannot be parsed, color1
     * stays 0, which is fully transparent. removeNulls is not called here, so phone and address
     * start as null, which getBranchPhone tolerates.
     */
    public BranchInfo(String brid, String branchName, String color1, boolean isNat) {
        this.branchID = brid;
        this.businessID = brid;
        this.branchName = branchName;
        try {
            this.color1 = Color.parseColor(color1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        isNative = isNat;
    }

    /**
     * Same as the four-argument form with isNative false.
     */
    public BranchInfo(String brid, String branchName, String color1) {
        this(brid, branchName, color1, false);
    }

    /**
     * @param memInfo JSON object with member info
     * @param brInfo JSON object with branch info
     */
    public BranchInfo(JSONObject memInfo, JSONObject brInfo) {
        // Branch identity, address and coordinates come from brInfo, while brand text, colors and
        // logos come from memInfo. Colors and coordinates are parsed without any catch, so a
        // missing or malformed value throws out of the constructor.
        branchID = brInfo.optString("BranchID");
        branchName = brInfo.optString("BranchName");
        businessID = memInfo.optString("BusinessID");
        desc = memInfo.optString("BusinessDescription");
        icon = memInfo.optString("Icon");
        fbID = memInfo.optString("FacebookPlaceID");
        websiteUrl = memInfo.optString("BusinessURL");
        address = brInfo.optString("BranchAddress");
        branchPhone = brInfo.optString("BranchPhone");
        // This shape is only used for a member's own branches, so membership is set without
        // reading any flag.
        isMember = true;
        color1 = Color.parseColor(memInfo.optString("color1"));
        color2 = Color.parseColor(memInfo.optString("color2"));
        buttonColor = Color.parseColor(memInfo.optString("button_fg_color"));
        buttonTextColor = Color.parseColor(memInfo.optString("button_text_color"));
        largeLogoUrl = memInfo.optString("large_logo_url");
        smallLogoUrl = memInfo.optString("small_logo_url");
        coverPicUrl = brInfo.optString("YelpImage");

        branchLat = Double.parseDouble(brInfo.optString("Latitude"));
        branchLong = Double.parseDouble(brInfo.optString("Longitude"));

        // The flag is the string "1"; any other value, including an absent key, means false.
        mainIconColored = memInfo.optString("main_icon_colored").equals("1");

        distance = 0;

        joinReward = "";

        // Turns literal "null" texts into empty strings; optString always returns a non-null
        // string, so both fields are set by this point.
        removeNulls();
    }

    /**
     * This constructor reads the map's data format.
     */
    public BranchInfo(JSONObject brInfo, boolean forMap) {
        // Reads the map feed's lowercase key set; the icon here is the category code later used by
        // getIconInt and getCategoryResID.
        icon = brInfo.optString("category");
        try {
            // If latitude parses but longitude fails, latitude keeps its value and longitude stays
            // 0.
            branchLat = Double.parseDouble(brInfo.optString("lat"));
            branchLong = Double.parseDouble(brInfo.optString("long"));
        } catch (NumberFormatException e) {

        }
        branchName = brInfo.optString("business_name");
        address = brInfo.optString("business_address");
        branchID = brInfo.optString("business_id");
        businessID = brInfo.optString("brand_id");
        branchPhone = brInfo.optString("business_phone");
        isMember = brInfo.optString("is_member").equals("1");
        largeLogoUrl = brInfo.optString("large_logo_url");
        smallLogoUrl = brInfo.optString("small_logo_url");
        coverPicUrl = brInfo.optString("cover_photo");
        fbID = brInfo.optString("facebook_place_id");
        try {
            color1 = Color.parseColor(brInfo.optString("color1"));
        } catch (Exception e) {
        }


        try {
            // For example, "120" parses directly, "120.7" fails as an int and becomes 120 through
            // the double fallback (truncated), and an empty or non-numeric value becomes
            // Integer.MAX_VALUE.
            distance = Integer.parseInt(brInfo.optString("distance"));
        } catch (NumberFormatException e) {
            try {
                distance = (int)Double.parseDouble(brInfo.optString("distance"));
            } catch (NumberFormatException e2) {
                distance = Integer.MAX_VALUE;
            }
        }

        punchMethod = brInfo.optString("punch_method", PUNCH_METHOD_QR);

        joinReward = "";
        // joinReward is reset to empty first, so a missing token_data leaves an empty reward and a
        // null tokenType.
        JSONObject tokData = brInfo.optJSONObject("token_data");
        if (tokData != null) {
            joinReward = tokData.optString("reward");
            tokenType = tokData.optString("token_type");
            // Member-only fields. The Calendar is created before the parse, so a missing or
            // malformed joined_at leaves joinedAt at the current time, while notificationLevel and
            // punchesLeft keep the values already assigned.
            if(isMember){
                try {
                    notificationLevel = brInfo.optInt("notification_distance", notificationLevel);
                    punchesLeft = tokData.optInt("punches_left");
                    joinedAt = Calendar.getInstance();
                    joinedAt.setTime(DATE_FORMAT.parse(brInfo.optString("joined_at")));
                } catch (ParseException e) {}
            }
        }

        removeNulls();
    }

    /**
     * Delegates to the map-feed constructor.
     */
    public BranchInfo(JSONObject brInfo) {
        this(brInfo, false);
    }

    public void setOnSite(boolean onSite) {
        isOnSite = onSite;
    }

    public boolean isOnSite() {
        return isOnSite;
    }


    public boolean isAlreadyShared() {
        return alreadyShared;
    }

    public void setAlreadyShared(boolean alreadyShared) {
        this.alreadyShared = alreadyShared;
    }

    public boolean isAlreadyPunched() {
        return alreadyPunched;
    }

    public boolean isHasPictures() {
        return hasPictures;
    }

    public boolean isHasPending() {
        return hasPending;
    }

    public int getReviewVal() {
        return reviewVal;
    }

    /**
     * The count keeps its old value when the key is absent; the average is rounded up, so 3.2
     * becomes 4 and a missing average becomes 0.
     */
    public void setReviewResult(JSONObject jsn) {
        reviewCnt = jsn.optInt("review_count", reviewCnt);
        reviewVal = (int)Math.ceil(jsn.optDouble("avg_review", 0.0));
    }

    /**
     * Local bump after the user submits a review, so the label updates without reloading.
     */
    public void incReviewCnt() {
        reviewCnt++;
    }

    public int getReviewCnt() {
        return reviewCnt;
    }

    /**
     * Chooses singular or plural: 1 gives "Rated by 1 loyal member", while 0 or 5 give the plural
     * form.
     */
    public String getReviewCntStr() {
        return reviewCnt == 1 ? "Rated by 1 loyal member" : "Rated by " + reviewCnt + " loyal members";
    }

    /**
     * Truncates the metre distance from the stored coordinates to an int; loc must be non-null.
     */
    public int distanceFrom(Location loc) {
        return (int)LocationPollerService.distanceInMeters(branchLat, branchLong,
                loc.getLatitude(), loc.getLongitude());
    }

    public String getTokenType() {
        return tokenType;
    }

    /**
     * tbView must contain a view with id topBarTitle; the title text is tinted with color1.
     */
    public void setTopBarDisplay(View tbView, Context con) {
        TextView titleView = (TextView)tbView.findViewById(R.id.topBarTitle);
        titleView.setTextColor(color1);
    }


    /**
     * Refreshes this object in place from the PascalCase content payload. Branch id and name fall
     * back to the business ones when empty. Fields whose parse fails keep their previous values
     * instead of being reset.
     */
    public void setContent(JSONObject brInfo) {

        branchID = brInfo.optString("BranchID");
        branchName = brInfo.optString("BranchName");

        //Try to fill out business info if no branch info
        if (branchID.length() == 0) {
            branchID = brInfo.optString("BusinessID");
        }
        if (branchName.length() == 0) {
            branchName = brInfo.optString("BusinessName");
        }

        businessID = brInfo.optString("BusinessID");
        desc = brInfo.optString("BranchDescription");
        icon = brInfo.optString("Icon");
        if (icon.length() == 0) {
            icon = brInfo.optString("Category");
        }
        fbID = brInfo.optString("FacebookPlaceID");
        websiteUrl = brInfo.optString("Website");
        address = brInfo.optString("BranchAddress");
        branchPhone = brInfo.optString("BranchPhone");
        isMember = brInfo.optString("isMember").equals("1");

        largeLogoUrl = brInfo.optString("large_logo_url");
        smallLogoUrl = brInfo.optString("small_logo_url");
        coverPicUrl = brInfo.optString("YelpImage");

        // The four colors are parsed in sequence, so one bad value stops the rest: for example, if
        // color2 fails, color2, buttonColor and buttonTextColor keep their old values.
        try {
            color1 = Color.parseColor(brInfo.optString("color1"));
            color2 = Color.parseColor(brInfo.optString("color2"));
            buttonColor = Color.parseColor(brInfo.optString("button_fg_color"));
            buttonTextColor = Color.parseColor(brInfo.optString("button_text_color"));
        } catch (Exception e) {
        }

        try {
            branchLat = Double.parseDouble(brInfo.optString("Latitude"));
            branchLong = Double.parseDouble(brInfo.optString("Longitude"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        mainIconColored = brInfo.optString("main_icon_colored").equals("1");


        // Distance changes only when the key is present; otherwise the previous value stays. The
        // fallback chain is the same as in the map constructor.
        if (brInfo.has("Distance")) {
            try {
                distance = Integer.parseInt(brInfo.optString("Distance"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                try {
                    distance = (int)Double.parseDouble(brInfo.optString("Distance"));
                } catch (NumberFormatException e2) {
                    distance = Integer.MAX_VALUE;
                    e2.printStackTrace();
                }
            }
        }

        // With no default given, an absent key sets the punch method to the empty string rather
        // than QR.
        punchMethod = brInfo.optString("punch_method");

        joinReward = "";
        // Same token handling as the map constructor, but using this payload's key names; a failed
        // JoinedAt parse again leaves joinedAt at the current time.
        JSONObject tokData = brInfo.optJSONObject("TokenData");
        if (tokData != null) {
            joinReward = tokData.optString("reward");
            tokenType = tokData.optString("token_type");
            if(isMember){
                try {
                    notificationLevel = brInfo.optInt("NotificationDistance", notificationLevel);
                    punchesLeft = tokData.optInt("punches_left");
                    joinedAt = Calendar.getInstance();
                    joinedAt.setTime(DATE_FORMAT.parse(brInfo.optString("JoinedAt")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        removeNulls();
    }

    public String getPunchMethod() {
        return punchMethod;
    }

    public String getSocialURL(String typ) {
        return mSocialUrls.get(typ);
    }

    public boolean hasSocialURL(String typ) {
        return mSocialUrls.containsKey(typ);
    }

    /**
     * Applies the in-store state and marks the user as a member unconditionally. Flags are true
     * only for the string "1". reviewCnt drops to 0 when the key is missing, unlike
     * setReviewResult, which keeps the old count.
     */
    public void setInstoreInfo(JSONObject siteInfo) {
        isMember = true;
        punchMethod = siteInfo.optString("punch_method");
        isOnSite = siteInfo.optString("onsite").equals("1");
        isAndroidActive = siteInfo.optString("android_active").equals("1");
        alreadyPunched = siteInfo.optString("already_punched").equals("1");
        alreadyShared = siteInfo.optString("already_shared").equals("1");
        hasPending = siteInfo.optString("has_pending_walkin").equals("1");
        hasPictures = siteInfo.optString("has_gallery_picture").equals("1");

        reviewCnt = siteInfo.optInt("review_count");
        reviewVal = (int)Math.ceil(siteInfo.optDouble("avg_review", 0.0));

        setUserStatus(siteInfo.optString("user_status"));

        isChatEnabled = siteInfo.optString("chat_enabled").equals("1");

        // Looks up "<type>_url" for each known social type and stores only values that are neither
        // empty nor the text "null", so hasSocialURL is false for those types.
        for (String socialType : SocialBarItemView.getAllTypes()) {
            String socUrl = siteInfo.optString(socialType + "_url");
            if (!socUrl.equals("") && !socUrl.equals("null") && !socUrl.equals(JSONObject.NULL)) {
                mSocialUrls.put(socialType, socUrl);
            }
        }
    }

    public String getBranchID() {
        return branchID;
    }

    public String getBranchName() {
        return branchName;
    }

    public String getBusinessID() {
        return businessID;
    }

    public String getDesc() {
        return desc;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Throws NumberFormatException when icon is not an integer string, for example an empty
     * category.
     */
    public int getIconInt() {
        return Integer.parseInt(icon);
    }

    /**
     * Finds the drawable by name through reflection: icon "3" looks up big_icon_3_clip. Any
     * failure, such as an unknown or empty icon, keeps the big_icon_10_clip default.
     */
    public int getCategoryResID() {
        int categoryImage = R.drawable.big_icon_10_clip;
        try {
            // Resolve the category drawable by its resource name
            categoryImage = R.drawable.class.getField("big_icon_" + getIcon() + "_clip").getInt(null);
        } catch (Exception e) {

        }
        return categoryImage;
    }

    public String getFbID() {
        return fbID;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Normalizes null or "null" to an empty string and stores it, so later reads and parceling
     * also see the empty string.
     */
    public String getBranchPhone() {
        if (branchPhone == null || branchPhone.equals("null") || branchPhone.equals(JSONObject.NULL)) {
            branchPhone = "";
        }
        return branchPhone;
    }

    public String getJoinReward() {
        return joinReward;
    }

    public boolean isMember() {
        return isMember;
    }

    public int getColor1() {
        return color1;
    }

    /**
     * Keeps color1's RGB and replaces its alpha (0 to 255); for example, 0x80 gives about half
     * opacity.
     */
    public int getTransColor1(int alpha) {
        return Color.argb(alpha, Color.red(color1), Color.green(color1), Color.blue(color1));
    }

    public int getColor2() {
        return color2;
    }

    public int getButtonColor() {
        return buttonColor;
    }

    public int getButtonTextColor() {
        return buttonTextColor;
    }

    public String getLargeLogoUrl() {
        return largeLogoUrl;
    }

    public String getSmallLogoUrl() {
        return smallLogoUrl;
    }


    public double getBranchLat() {
        return branchLat;
    }

    public double getBranchLong() {
        return branchLong;
    }

    /**
     * Pressed state uses color1 at alpha 128, and every other state uses color1. The wildcard
     * entry must stay last because the first matching state wins.
     */
    public ColorStateList getColorStateList() {
        int pressColor = Color.argb(128, Color.red(color1),
                Color.green(color1), Color.blue(color1));
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        StateSet.WILD_CARD
                },
                new int[] {
                        pressColor,
                        color1,
                }
        );
    }

    /**
     * Pressed shows solid black, and all other states show color1 at alpha 0xe5 (229 of 255). The
     * pressed state is added first so it matches before the wildcard.
     */
    public Drawable getColorStateDrawable() {
        int pressColor = Color.BLACK;
        StateListDrawable drOut = new StateListDrawable();
        drOut.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(pressColor));
        drOut.addState(StateSet.WILD_CARD, new ColorDrawable(getTransColor1(0xe5)));
        return drOut;
    }

    /**
     * Fades from color1 at the top to a darker opaque version at the bottom: each channel is
     * scaled by 0.9 and truncated, so red 200 becomes 180.
     */
    public Drawable getTopbarGradient() {
        int endColor;
        float gradFraction = 0.9f;
        endColor = Color.argb(0xff,  (int)(Color.red(getColor1()) * gradFraction),
                (int)(Color.green(getColor1()) * gradFraction),
                (int)(Color.blue(getColor1()) * gradFraction));
        int startColor = getColor1();
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {
                        startColor,
                        endColor,
                });
    }

    public boolean isMainIconColored() {
        return mainIconColored;
    }

    public int getDistance() {
        return distance;
    }

    public int getNotificationLevel() {
        return notificationLevel;
    }

    /**
     * Passes the new level and branch id to LocationPollerService before storing it locally.
     */
    public void setNotificationLevel(int notificationLevel, Context con) {
        LocationPollerService.updateNotifyDistance(notificationLevel, getBranchID(), con);
        this.notificationLevel = notificationLevel;
    }

    public int getPunchesLeft(){
        return punchesLeft;
    }

    public Calendar getJoinedAt(){
        return joinedAt;
    }

    public void setMember(boolean isMember){
        this.isMember = isMember;
    }

    /**
     * Only phone and address are normalized; the callers run it after optString has given both
     * fields non-null values.
     */
    private void removeNulls() {
        if (branchPhone.equals("null") || branchPhone.equals(JSONObject.NULL)) {
            branchPhone = "";
        }
        if (address.equals("null") || address.equals(JSONObject.NULL)) {
            address = "";
        }
    }

    public boolean isAndroidActive() {
        return isAndroidActive;
    }

    public void setAndroidActive(boolean isAndroidActive) {
        this.isAndroidActive = isAndroidActive;
    }

    public String getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(String userStatus) {
        this.userStatus = userStatus;
    }

    /**
     * Uses the downloaded bitmap when one has been set; otherwise it builds a colored icon on a
     * white background from this branch. Either way, it records on the view whether a custom logo
     * is shown.
     */
    public void setSmallLogoToView(InstoreLogoView iconView) {
        if (smallLogoBmp != null) {
            iconView.setImageBitmap(smallLogoBmp);
            iconView.setHasCustomLogo(true);
        } else {
            iconView.setImageDrawable(UtilFunctions.getColoredIconWhiteBG(BranchInfo.this, iconView.getContext()));
            iconView.setHasCustomLogo(false);
        }
    }

    public void setSmallLogoBmp(Bitmap smallLogoBmp) {
        this.smallLogoBmp = smallLogoBmp;
    }

    /**
     * True only when built through the four-argument string constructor with isNat set.
     */
    public boolean isNative() {
        return isNative;
    }

    public boolean isChatEnabled() {
        return isChatEnabled;
    }

    public void setChatEnabled(boolean isChatEnabled) {
        this.isChatEnabled = isChatEnabled;
    }

    public String getCoverPicUrl() {
        return coverPicUrl;
    }

    public void setCoverPicUrl(String coverPicUrl) {
        this.coverPicUrl = coverPicUrl;
    }
}
