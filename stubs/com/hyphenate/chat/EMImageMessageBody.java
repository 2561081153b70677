// Stand-in for the IM SDK's EMImageMessageBody (the SDK is not served here): the local image is its own thumbnail.
package com.hyphenate.chat;

import java.io.File;

public class EMImageMessageBody extends EMFileMessageBody {
    public EMImageMessageBody(String localPath) {
        super(localPath);
    }

    public EMDownloadStatus thumbnailDownloadStatus() {
        return new File(getLocalUrl()).exists() ? EMDownloadStatus.SUCCESSED : EMDownloadStatus.FAILED;
    }

    public String thumbnailLocalPath() {
        return getLocalUrl();
    }
}
