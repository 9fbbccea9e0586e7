package cn.com.garrolix.corelib.model;

import java.io.Serializable;

/**
 * Which parts of the photo watermark the server enables for the current user, and an optional
 * extra text line.
 */
public class WaterMarkEntity implements Serializable {
    public boolean IsNeedDateTime;
    public boolean IsNeedUser;
    public boolean IsNeedAddress;
    public String WaterMarkText;
}
