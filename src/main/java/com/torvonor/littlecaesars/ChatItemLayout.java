/*
 * A LinearLayout that can be inflated from XML; setContent builds a RoundedImageView holding the
 * instore_profile_person bitmap and looks up the chatBottomLayout child by id.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ChatItemLayout extends LinearLayout {
    private RoundedImageView mIconView;

    public ChatItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContent(ChatMessage mes) {
        mIconView = new RoundedImageView(getContext());
        // The bitmap is decoded from resources on every setContent call.
        Bitmap iconBmp = BitmapFactory.decodeResource(getResources(), R.drawable.instore_profile_person);
        mIconView.setImageBitmap(iconBmp);

        LinearLayout layout = (LinearLayout)findViewById(R.id.chatBottomLayout);
    }
}
