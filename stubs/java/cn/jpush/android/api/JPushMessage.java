// Stand-in for the JPush SDK (cn.jpush.android.api): the answer to an alias/tag operation as handed
// to JPushMessageReceiver.onAliasOperatorResult and the other operator callbacks.
package cn.jpush.android.api;

import java.io.Serializable;

public class JPushMessage implements Serializable {
    private final int mSequence;
    private final int mErrorCode;
    private final String mAlias;

    public JPushMessage(int sequence, int errorCode, String alias) {
        mSequence = sequence;
        mErrorCode = errorCode;
        mAlias = alias;
    }

    /** The sequence number the caller passed with the operation. */
    public int getSequence() {
        return mSequence;
    }

    /** 0 when the operation succeeded. */
    public int getErrorCode() {
        return mErrorCode;
    }

    public String getAlias() {
        return mAlias;
    }
}
