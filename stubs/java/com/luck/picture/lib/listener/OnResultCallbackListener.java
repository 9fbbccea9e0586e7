// Stand-in for the picture selector library
// (com.luck.picture.lib.listener.OnResultCallbackListener, v2 API): the answer of a pick or capture.
package com.luck.picture.lib.listener;

import java.util.List;

public interface OnResultCallbackListener<T> {

    /** The picked or captured media, each copied to a file of the app (see LocalMedia.getRealPath). */
    void onResult(List<T> result);

    /** The user cancelled (or no app could take the request). */
    void onCancel();
}
