/*
 * Shows the update prompt, with the explain text as its message and a confirm button that starts
 * the APK download and then calls the caller's listener.
 */
package cn.pelritro.elckids;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.pelritro.elckids.utils.CommonUtils;

public class UpdateDialog {

    public static void show(final Activity context, String explain, final String appPath, boolean mandatory, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.update_title)
                .setMessage(explain)
                .setCancelable(!mandatory)
                .setPositiveButton(R.string.update_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The application context keeps the running download from holding this
                        // activity. The listener must be non-null, since it is called
                        // unconditionally once the task is started.
                        CommonUtils.executeAsyncTask(new DownloadApkTask(context.getApplicationContext()), appPath);
                        listener.onClick(dialog, which);
                    }
                });
        // A mandatory update gets no cancel button, and because of setCancelable it cannot be
        // cancelled either.
        if (!mandatory) {
            builder.setNegativeButton(R.string.update_cancel, null);
        }
        builder.show();
    }
}
