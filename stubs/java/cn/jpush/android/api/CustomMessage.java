// Stand-in for the JPush SDK (cn.jpush.android.api): a custom (pass-through) push message as handed
// to JPushMessageReceiver.onMessage. Plain value holder.
package cn.jpush.android.api;

import java.io.Serializable;

public class CustomMessage implements Serializable {
    public String messageId;
    public String title;
    public String message;
    public String contentType;
    public String extra;
    public String senderId;
    public String appId;
}
