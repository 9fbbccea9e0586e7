// Stand-in for the JPush SDK (cn.jpush.android.api): the result of an SDK command as handed to
// JPushMessageReceiver.onCommandResult. The stand-in runs no SDK commands, so none is ever sent;
// the type exists for the receiver's signature.
package cn.jpush.android.api;

import java.io.Serializable;

public class CmdMessage implements Serializable {
}
