// Stand-in for the IM SDK's EMConferenceStream (the SDK is not served here).
package com.hyphenate.chat;

import java.io.Serializable;

public class EMConferenceStream implements Serializable {
}
