// Stand-in for the UI kit's EaseUser (the kit is not served here): a person or group in a pick list.
package com.hyphenate.easeui.domain;

import java.io.Serializable;

public class EaseUser implements Serializable {
    private final String username;
    private String nickname, avatar, chatId, initialLetter;

    public EaseUser(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    // 未设置时取昵称首字，否则 "#"
    public String getInitialLetter() {
        // Unlike the UI kit, which converts a Chinese first character to its pinyin initial, this
        // keeps the character unchanged.
        if (initialLetter != null && !initialLetter.isEmpty()) return initialLetter;
        return nickname == null || nickname.isEmpty() ? "#" : nickname.substring(0, 1).toUpperCase();
    }

    public void setInitialLetter(String initialLetter) {
        this.initialLetter = initialLetter;
    }
}
