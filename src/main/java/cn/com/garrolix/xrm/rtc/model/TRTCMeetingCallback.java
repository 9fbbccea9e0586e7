package cn.com.garrolix.xrm.rtc.model;

/**
 * Callbacks of the meeting facade {@link TRTCMeeting}.
 */
public interface TRTCMeetingCallback {

    /**
     * Result of one action: code 0 means success, any other code an error described by msg.
     */
    interface ActionCallback {
        void onCallback(int code, String msg);
    }
}
