/*
 * Pairs one conference stream with the chat parameters of the call and a flag telling whether the
 * stream is the local one.
 */
package com.alrovan.icmp.demo.bean;

import com.hyphenate.chat.EMConferenceStream;

import java.io.Serializable;

/**
 * Serializable like ChatParamBean, though serializing an instance also requires the stream object
 * it holds to be serializable.
 */
public class VCBean implements Serializable {
    EMConferenceStream emConferenceStream;
    ChatParamBean chatParamBean;
    boolean isLocal;

    public VCBean() {
    }

    public VCBean(ChatParamBean chatParamBean,EMConferenceStream emConferenceStream) {
        this.emConferenceStream = emConferenceStream;
        this.chatParamBean = chatParamBean;
        // Streams built this way count as remote; a local stream needs setLocal(true) afterwards.
        this.isLocal=false;
    }

    public EMConferenceStream getEmConferenceStream() {
        return emConferenceStream;
    }

    public void setEmConferenceStream(EMConferenceStream emConferenceStream) {
        this.emConferenceStream = emConferenceStream;
    }

    public ChatParamBean getChatParamBean() {
        return chatParamBean;
    }

    public void setChatParamBean(ChatParamBean chatParamBean) {
        this.chatParamBean = chatParamBean;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }
}
