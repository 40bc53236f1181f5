/*
 * Stand-in for the uni-app SDK's UniSDKInstance (the uni-app runtime is not served by any
 * registry): it holds the page's Context and keeps the events that components fire, in order,
 * so the host side can read them.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UniSDKInstance {
    private final Context mContext;
    private final List<Map.Entry<String, Map<String, Object>>> mFiredEvents = new CopyOnWriteArrayList<>();

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /** Called by a component's fireEvent: keeps the event type with its params. */
    public void fireEvent(String type, Map<String, Object> params) {
        mFiredEvents.add(new AbstractMap.SimpleImmutableEntry<>(type, params));
    }

    /** The events fired so far, oldest first. */
    public List<Map.Entry<String, Map<String, Object>>> getFiredEvents() {
        return mFiredEvents;
    }
}
