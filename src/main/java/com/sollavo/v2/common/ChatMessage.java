package com.sollavo.v2.common;

/**
 * One chat message as it is stored under the station's room: the text, the sender's name and
 * avatar (the name of a drawable) and the time it was written in milliseconds. The id is the
 * message's key in the room; it is not stored with the message.
 */
public class ChatMessage {

    private String text;
    private String userName;
    private String avatar;
    private long time;
    private transient String id;

    /**
     * For reading a stored message back.
     */
    public ChatMessage() {
    }

    public ChatMessage(String text, String userName, String avatar) {
        this.text = text;
        this.userName = userName;
        this.avatar = avatar;
        this.time = System.currentTimeMillis();
    }

    public String getText() {
        return text;
    }

    public String getUserName() {
        return userName;
    }

    public String getAvatar() {
        return avatar;
    }

    public long getTime() {
        return time;
    }

    public void setId(String id) {
        this.id = id;
    }
}
