/*
 * Holds the display data for one navigation drawer row: a title, an icon resource, an optional
 * background resource, an optional counter message and a tag.
 */
package com.talvario.drivewell.ui.abstractdrawerapp.drawer;

/**
 * NavigationDrawerItem.java
 *
 * Responsible for holding data related to a navigation drawer item.
 */
public class NavigationDrawerItem {

    private String mTitle;
    private int mIcon;
    /**
     * Boxed so that null can mean no background; the list adapter applies it only when it is
     * non-null.
     */
    private Integer mBackground;
    /**
     * Set only through the constructor, since there is no setter.
     */
    private String mTag;
    /**
     * When null, the adapter hides the row's counter view; otherwise the text is shown there.
     */
    private String mMessage;

    public NavigationDrawerItem(){}

    public NavigationDrawerItem(String title, int icon, Integer img, String msg, String tag){
        this.mTitle = title;
        this.mIcon = icon;
        this.mBackground = img;
        this.mMessage = msg;
        this.mTag = tag;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getIcon() {
        return mIcon;
    }

    public void setIcon(int icon) {
        mIcon = icon;
    }

    public Integer getBackground() {
        return mBackground;
    }

    public void setBackground(Integer background) {
        mBackground = background;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getTag() {
        return mTag;
    }
}
