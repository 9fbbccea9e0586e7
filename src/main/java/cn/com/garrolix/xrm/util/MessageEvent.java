package cn.com.garrolix.xrm.util;

/**
 * EventBus event for a received push message: the link it carries (the message's extra) and
 * its message id.
 */
public class MessageEvent {
    private final String link;
    private final String messageId;

    public MessageEvent(String link, String messageId) {
        this.link = link;
        this.messageId = messageId;
    }
}
