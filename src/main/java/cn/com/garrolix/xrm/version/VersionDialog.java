/*
 * Prompts the user about an available update described by a VersionModel and starts the APK
 * download when they confirm. Confirming checks the storage write permission and a non-empty file
 * id, then runs an AppDownloadTask for that id. A forced update gives a dialog that cannot be
 * cancelled, and its download then exits the application if it is cancelled. An optional update
 * gives a cancelable dialog whose "no" button forwards to the caller's listener.
 */
package cn.com.garrolix.xrm.version;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;

public class VersionDialog {

    private Context mContext;
    private VersionModel mVersion;

    public VersionDialog(Context context, VersionModel versionModel) {
        this.mContext = context;
        this.mVersion = versionModel;
    }

    public void show(final DialogInterface.OnClickListener cancelClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle(mContext.getResources().getString(R.string.hit));
        DialogInterface.OnClickListener confirmClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only checks the permission, without requesting it. If it is missing, the user
                // sees a toast and no download starts.
                if (mContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ToastUtils.longToast(mContext, mContext.getResources().getString(R.string.storage_privilege));
                    return;
                }
                String fileId = mVersion.getFileId();
                // When there is no file id, confirming does nothing and shows no message.
                if (StringUtils.isNullOrEmpty(fileId)) return;

                AppDownloadTask appDownloadTask = new AppDownloadTask(mContext);
                // For a forced update the task is not cancelable, so cancelling the download exits
                // the application.
                appDownloadTask.setCancelable(!mVersion.isForceUpdate());
                appDownloadTask.execute(fileId);
            }
        };
        // Forced update: the dialog ignores back presses, and its cancel button only closes the
        // dialog. cancelClickListener is never called on this path.
        if (mVersion.isForceUpdate()) {
            builder.setCancelable(false)
                    .setMessage("检查到有新的版本，请更新至最新版本后重新打开系统!")
                    .setPositiveButton(mContext.getResources().getString(R.string.ok), confirmClickListener)
                    .setNegativeButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        } else {
            // Optional update: a back press closes the dialog without calling cancelClickListener.
            // Only the "no" button calls it.
            builder.setCancelable(true)
                    .setMessage("检查到有新的版本，是否升级？")
                    .setPositiveButton(mContext.getResources().getString(R.string.YES), confirmClickListener)
                    .setNegativeButton(mContext.getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The caller may pass null when it has nothing to do on refusal.
                            if(cancelClickListener != null){
                                cancelClickListener.onClick(dialog, which);
                            }
                        }
                    });
        }
        builder.create().show();
    }
}
