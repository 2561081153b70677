// Stand-in for the IM SDK's EMMucSharedFile (the SDK is not served here).
package com.hyphenate.chat;

public class EMMucSharedFile {
}
