/*
 * Maps deep-link screen names to tags, using two parallel string resources paired by index. Keys
 * are lowercased when stored and when looked up, so matching ignores case. If the arrays differ in
 * length the extra entries are dropped; for example, 5 keys and 4 tags keep only the first 4
 * pairs. A repeated key keeps its first position but takes the later tag. Unlike isTargetView,
 * containsKey and getTag throw a NullPointerException on a null argument.
 */
package com.talvario.drivewell.app;

import android.content.Context;

import com.talvario.drivewell.R;

import java.util.LinkedHashMap;

public class DeepLinkHandler {
    public static final String TAG = "DeepLinkHandler";

    protected LinkedHashMap<String, String> mDeepLinkMap;
    protected Context mContext;

    public DeepLinkHandler(Context context) {
        String[] deepLinkKeys = context.getResources().getStringArray(R.array.deepLinkPossibleVals);
        String[] classNames = context.getResources().getStringArray(R.array.deepLinkTags);
        mDeepLinkMap = new LinkedHashMap<String, String>();
        for (int i = 0; i < Math.min(deepLinkKeys.length, classNames.length); i++) {
            mDeepLinkMap.put(deepLinkKeys[i].toLowerCase(), classNames[i]);
        }
        mContext = context;
    }

    public boolean isTargetView(String screen) {
        return screen != null && screen.startsWith("TARGET_VIEW_");
    }

    public boolean containsKey(String key) {
        return mDeepLinkMap.containsKey(key.toLowerCase());
    }

    public String getTag(String screen) {
        return mDeepLinkMap.get(screen.toLowerCase());
    }
}
