// Stand-in for the IM SDK's EMGroupManager (the SDK is not served here): groups live in the app's back end.
package com.hyphenate.chat;

import com.hyphenate.EMGroupChangeListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMGroupManager {
    final List<EMGroupChangeListener> listeners = new CopyOnWriteArrayList<>();

    public void loadAllGroups() {
    }

    public void addGroupChangeListener(EMGroupChangeListener listener) {
        listeners.add(listener);
    }

    public void removeGroupChangeListener(EMGroupChangeListener listener) {
        listeners.remove(listener);
    }
}
