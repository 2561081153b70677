/*
 * Carries the two parties of a chat, each as an id, a username and a head-portrait string, plus a
 * chat id. Being Serializable, it can travel in an Intent extra or a Bundle, and VCBean holds one
 * alongside a conference stream.
 */
package com.alrovan.icmp.demo.bean;

import java.io.Serializable;

public class ChatParamBean implements Serializable {

    /**
     * Sender fields come first, then the matching receiver fields; the seven-argument constructor
     * takes them in that same order, with chatId last.
     */
    String from_user_id;
    String from_username;
    String from_headportrait;
    String to_user_id;
    String to_username;
    String to_headportrait;
    /**
     * Independent of the two user ids; nothing here derives or checks it.
     */
    String chatId;

    /**
     * Leaves every field null; callers fill it through the setters.
     */
    public ChatParamBean() {
    }

    public ChatParamBean(String from_user_id, String from_username, String from_headportrait, String to_user_id, String to_username, String to_headportrait,String chatId) {
        this.from_user_id = from_user_id;
        this.from_username = from_username;
        this.from_headportrait = from_headportrait;
        this.to_user_id = to_user_id;
        this.to_username = to_username;
        this.to_headportrait = to_headportrait;
        this.chatId=chatId;
    }

    public String getFrom_user_id() {
        return from_user_id;
    }

    public void setFrom_user_id(String from_user_id) {
        this.from_user_id = from_user_id;
    }

    public String getFrom_username() {
        return from_username;
    }

    public void setFrom_username(String from_username) {
        this.from_username = from_username;
    }

    public String getFrom_headportrait() {
        return from_headportrait;
    }

    public void setFrom_headportrait(String from_headportrait) {
        this.from_headportrait = from_headportrait;
    }

    public String getTo_user_id() {
        return to_user_id;
    }

    public void setTo_user_id(String to_user_id) {
        this.to_user_id = to_user_id;
    }

    public String getTo_username() {
        return to_username;
    }

    public void setTo_username(String to_username) {
        this.to_username = to_username;
    }

    public String getTo_headportrait() {
        return to_headportrait;
    }

    public void setTo_headportrait(String to_headportrait) {
        this.to_headportrait = to_headportrait;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }
}
