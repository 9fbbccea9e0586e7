// Stand-in for the JPush SDK (cn.jpush.android.api): a notification push message as handed to the
// JPushMessageReceiver notification callbacks. The app reads none of its contents (it only logs
// it), so the stand-in carries none.
package cn.jpush.android.api;

import java.io.Serializable;

public class NotificationMessage implements Serializable {
}
