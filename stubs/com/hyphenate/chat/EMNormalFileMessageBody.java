// Stand-in for the IM SDK's EMNormalFileMessageBody (the SDK is not served here).
package com.hyphenate.chat;

public class EMNormalFileMessageBody extends EMFileMessageBody {
    public EMNormalFileMessageBody(String localPath) {
        super(localPath);
    }
}
