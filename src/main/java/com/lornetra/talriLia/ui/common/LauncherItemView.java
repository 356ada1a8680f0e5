/*
 * Wraps a single button in a frame layout and attaches a numeric badge to it, styled once in the
 * constructor with white text on an orange background.
 */
package com.lornetra.talriLia.ui.common;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;
import android.widget.FrameLayout;

public class LauncherItemView extends FrameLayout {
    private Button mButton;
    private BadgeView mBadgeView;

    public LauncherItemView(Context context) {
        super(context);

        mButton = new Button(context);
        addView(mButton);

        mBadgeView = new BadgeView(context, mButton);
        mBadgeView.setBadgePosition(2);
        mBadgeView.setTextColor(Color.WHITE);
        mBadgeView.setBadgeBackgroundColor(Color.rgb(225, 98, 34));
        mBadgeView.setTextSize(12);
    }

    public void setBadgeNumber(int number) {
        // Zero hides the badge; any other value, including a negative one, is shown as its decimal
        // text.
        if(number == 0) {
            mBadgeView.hide();
        } else {
            mBadgeView.setText(String.valueOf(number));
            mBadgeView.show();
        }
    }

    public Button getButton() {
        return mButton;
    }
}
