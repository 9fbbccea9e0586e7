package cn.com.garrolix.corelib.model;

/**
 * Server answer for one bound file: the local id sent and the server id it got (for a video
 * with a first frame, also the first frame's server id).
 */
public class BindCallbackEntity {
    public String LocalId;
    public String ServerId;
    public String FirstFrameServerId;
}
