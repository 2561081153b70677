// Stand-in for the UI kit's EaseGroupListener (the kit is not served here): a group listener with empty bodies.
package com.hyphenate.easeui.ui;

import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.chat.EMMucSharedFile;

import java.util.List;

public abstract class EaseGroupListener implements EMGroupChangeListener {
    public void onUserRemoved(String groupId, String groupName) {}
    public void onGroupDestroyed(String groupId, String groupName) {}
    public void onMuteListAdded(String groupId, List<String> mutes, long muteExpire) {}
    public void onMuteListRemoved(String groupId, List<String> mutes) {}
    public void onAdminAdded(String groupId, String administrator) {}
    public void onAdminRemoved(String groupId, String administrator) {}
    public void onOwnerChanged(String groupId, String newOwner, String oldOwner) {}
    public void onMemberJoined(String groupId, String member) {}
    public void onMemberExited(String groupId, String member) {}
    public void onAnnouncementChanged(String groupId, String announcement) {}
    public void onInvitationAccepted(String groupId, String invitee, String reason) {}
    public void onSharedFileAdded(String groupId, EMMucSharedFile sharedFile) {}
    public void onSharedFileDeleted(String groupId, String fileId) {}
}
