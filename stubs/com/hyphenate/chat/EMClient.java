// Stand-in for the IM SDK's EMClient (the SDK is not served here): in-memory, no cloud.
package com.hyphenate.chat;

import android.content.Context;
import android.text.TextUtils;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;

import java.util.concurrent.CopyOnWriteArrayList;

public class EMClient {
    private static final EMClient instance = new EMClient();
    final CopyOnWriteArrayList<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final EMChatManager chatManager = new EMChatManager();
    private final EMGroupManager groupManager = new EMGroupManager();
    private Context context;
    private EMOptions options;
    private volatile String currentUser;
    volatile boolean connected;

    public static EMClient getInstance() {
        return instance;
    }

    public void init(Context context, EMOptions options) {
        this.context = context.getApplicationContext();
        this.options = options;
    }

    public Context getContext() {
        return context;
    }

    public EMOptions getOptions() {
        return options;
    }

    /**
     * Ignores the password and logs in any non-empty user name, whereas the SDK verifies the
     * credentials with its server.
     */
    public void login(final String user, String pwd, final EMCallBack callback) {
        new Thread(() -> {
            if (TextUtils.isEmpty(user)) {
                callback.onError(204, "user not found");
                return;
            }
            currentUser = user;
            connected = true;
            for (EMConnectionListener l : connectionListeners) l.onConnected();
            callback.onSuccess();
        }).start();
    }

    /**
     * unbindToken is ignored here, while the SDK uses it to unbind the device's push token.
     */
    public void logout(boolean unbindToken, final EMCallBack callback) {
        new Thread(() -> {
            connected = false;
            currentUser = null;
            callback.onSuccess();
        }).start();
    }

    public boolean isConnected() {
        return connected;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.addIfAbsent(listener);
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }
}
