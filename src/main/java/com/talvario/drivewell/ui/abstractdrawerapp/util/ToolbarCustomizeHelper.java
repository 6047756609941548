/*
 * Restyles a support Toolbar: sets the title's typeface and size, tints its image buttons, title
 * and subtitle with one color, tints the overflow icon, and adjusts title gravity. The title is a
 * custom TextView with id toolbar_title, not the Toolbar's built-in title. Tinting the overflow
 * icon is deferred to a global layout listener on the window's decor view, which removes itself
 * once the overflow button is found. getToolbarLogoIcon finds the logo view by giving it a
 * searchable content description for a moment.
 */
package com.talvario.drivewell.ui.abstractdrawerapp.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talvario.drivewell.ui.abstractdrawerapp.AbstractDrawerActivity;

import java.util.ArrayList;

import za.co.veltavo.insure.drivingapp.R;

/**
 * ToolbarCustomizeHelper.java
 *
 * <p/>
 * Responsible for customizing the toolbar to have a different title text and text color.
 */
public class ToolbarCustomizeHelper {

    /**
     * tf is first tried as an asset path through the activity, then as a font family name; null
     * keeps the default typeface. A textSize of zero or less leaves the current size. A positive
     * value goes through setTextSize(float), which takes scaled pixels.
     */
    @SuppressWarnings("deprecation")
    public static void customizeToolbar(Toolbar toolbar, final int color, AbstractDrawerActivity activity, String tf, float textSize) {
        Toolbar actionBarToolbar = toolbar;
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) ((Toolbar) toolbar.findViewById(R.id.toolbar)).findViewById(R.id.toolbar_title);
        Typeface typeface = tf == null ? Typeface.DEFAULT :
                activity.hasAsset(tf) ? Typeface.createFromAsset(activity.getAssets(), tf) :
                Typeface.create(tf, Typeface.NORMAL);
        textView.setTypeface(typeface);
        if (textSize > 0) {
            textView.setTextSize(textSize);
        }
        for (int i = 0; i < actionBarToolbar.getChildCount(); i++) {
            View view = actionBarToolbar.getChildAt(i);
            // SRC_IN replaces the drawable's colors with the given color and keeps its alpha, so
            // the icons become flat-tinted.
            if (view instanceof ImageButton) {
                ImageButton imgBtn = (ImageButton) view;
                imgBtn.getDrawable().setColorFilter(filter);
            } else if (view instanceof TextView) {
            }
            actionBarToolbar.setTitleTextColor(color);
            actionBarToolbar.setSubtitleTextColor(color);
            setOverflowButtonColor(activity, color);
        }
    }

    public static void setToolbarTitleGravity(Toolbar toolbar, int gravity) {
        TextView tv = (TextView) toolbar.findViewById(R.id.toolbar_title);
        tv.setGravity(gravity);
        FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) tv.getLayoutParams();
        // Full width lets centered gravity center the text across the whole toolbar; any other
        // gravity shrinks the view to fit its text.
        if (gravity == Gravity.CENTER) {
            fl.width = FrameLayout.LayoutParams.MATCH_PARENT;
        } else {
            fl.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        }
    }

    @SuppressLint("NewApi")
    private static void setOverflowButtonColor(final Activity activity, final int color) {
        // The overflow button is located by the appcompat overflow content description rather than
        // by an id.
        final String overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description);
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        // The overflow button may not exist until the menu has been laid out, so the search runs
        // on each global layout until it succeeds.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ArrayList<View> outViews = new ArrayList<View>();
                decorView.findViewsWithText(outViews, overflowDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                if (!outViews.isEmpty()) {
                    // The found button's parent is cast to ActionMenuView, whose getOverflowIcon
                    // returns the drawable to tint.
                    ActionMenuView overflowMenuView = (ActionMenuView) outViews.get(0).getParent();
                    overflowMenuView.getOverflowIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    // Removing the listener after the first success stops the filter from being
                    // reapplied on every later layout.
                    removeOnGlobalLayoutListener(decorView, this);
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener victim) {
        // Below API 16 only removeGlobalOnLayoutListener exists; later versions use the renamed
        // method.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(victim);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(victim);
        }
    }

    /**
     * Returns the first view whose content description matches the logo description, or null when
     * none matches.
     */
    public static View getToolbarLogoIcon(Toolbar toolbar) {
        //check if contentDescription previously was set
        boolean hadContentDescription = android.text.TextUtils.isEmpty(toolbar.getLogoDescription());
        // The flag is true when the logo had no description. In that case "X" is set so the logo
        // can be searched for, and the description is cleared back to null afterwards. An existing
        // description is reused unchanged.
        String contentDescription = String.valueOf(!hadContentDescription ? toolbar.getLogoDescription() : "X");
        toolbar.setLogoDescription(contentDescription);
        ArrayList<View> potentialViews = new ArrayList<View>();
        //find the view based on its content description, set programatically or with android:contentDescription
        toolbar.findViewsWithText(potentialViews, contentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View logoIcon = null;
        if (potentialViews.size() > 0) {
            logoIcon = potentialViews.get(0);
        }
        //empty the contentDescription if not set before
        if (hadContentDescription) {
            toolbar.setLogoDescription(null);
        }
        return logoIcon;
    }

}
