// Stand-in for the IM SDK's EMMessageBody (the SDK is not served here).
package com.hyphenate.chat;

public abstract class EMMessageBody {
}
