/*
 * Builds drawer items from four parallel array resources, pairing the entries at the same index
 * into one NavigationDrawerItem. The title array sets how many items are built. The icon and
 * background arrays are read as typed arrays and recycled once the list is complete.
 */
package com.talvario.drivewell.ui.abstractdrawerapp.drawer;

import android.content.res.TypedArray;

import com.talvario.drivewell.ui.abstractdrawerapp.AbstractDrawerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * NavigationDrawerItemFactory.java
 *
 * <p/>
 * Responsible for creating a list of NavigationDrawerItem items, given valid resources and mapping
 * them to each other correctly.
 */
public class NavigationDrawerItemFactory {

    public static List<NavigationDrawerItem> create(AbstractDrawerActivity appCompatActivity,
                                                    Integer titlesId,
                                                    Integer iconsId,
                                                    Integer backgroundsId,
                                                    Integer tagsId) {

        String[] titleSet = appCompatActivity.getResources()
                .getStringArray(titlesId);

        String[] tagSet = appCompatActivity.getResources()
                .getStringArray(tagsId);

        TypedArray iconSet = appCompatActivity.getResources()
                .obtainTypedArray(iconsId);


        TypedArray backgroundSet = appCompatActivity.getResources()
                .obtainTypedArray(backgroundsId);


        final List<NavigationDrawerItem> navigationDrawerItems = new ArrayList<>();

        // The title array drives the loop, so the tags array must be at least as long or indexing
        // throws ArrayIndexOutOfBoundsException. A shorter icon or background array instead yields
        // -1 from getResourceId.
        for (int count = 0; count < titleSet.length; count++) {

            final NavigationDrawerItem navigationDrawerItem = new NavigationDrawerItem(

                    titleSet[count],
                    iconSet.getResourceId(count, -1),
                    backgroundSet.getResourceId(count,-1),
                    null,
                    tagSet[count]
            );

            navigationDrawerItems.add(navigationDrawerItem);
        }
        // Typed arrays must be recycled after use; the items keep only the resource ids already
        // copied out.
        iconSet.recycle();
        backgroundSet.recycle();
        return navigationDrawerItems;
    }
}
