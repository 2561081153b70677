// Stand-in for the IM SDK's EMFileMessageBody (the SDK is not served here): a local file.
package com.hyphenate.chat;

import java.io.File;

public abstract class EMFileMessageBody extends EMMessageBody {
    public enum EMDownloadStatus {DOWNLOADING, SUCCESSED, FAILED, PENDING}

    private final String localUrl;

    EMFileMessageBody(String localPath) {
        localUrl = localPath;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getFileName() {
        return new File(localUrl).getName();
    }
}
