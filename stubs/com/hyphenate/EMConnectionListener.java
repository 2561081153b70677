// Stand-in for the IM SDK's EMConnectionListener (the SDK is not served here).
package com.hyphenate;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}
