// Stand-in for the IM SDK's EMImageMessageBody (the SDK is not served here): the local image is its own thumbnail.
package com.hyphenate.chat;

import java.io.File;

public class EMImageMessageBody extends EMFileMessageBody {
    EMDownloadStatus thumbStatus;

    public EMImageMessageBody(String localPath) {
        super(localPath);
        thumbStatus = new File(localPath).exists() ? EMDownloadStatus.SUCCESSED : EMDownloadStatus.PENDING;
    }

    public EMDownloadStatus thumbnailDownloadStatus() {
        return thumbStatus;
    }

    public String thumbnailLocalPath() {
        return getLocalUrl();
    }
}
