// Stand-in for the Baidu face SDK (com.baidu.idl.face.platform.LivenessTypeEnum): the liveness
// actions a face capture asks for.
package com.baidu.idl.face.platform;

public enum LivenessTypeEnum {
    Eye,
    Mouth
}
