/*
 * Downloads an update package from the URL passed as the first execute argument into update.apk in
 * the app's external downloads folder, on a background thread. Percent progress is posted on the
 * main thread as DownloadEvents. On success it posts the String "install" and opens the system
 * package installer on the file. Any failure, including a body shorter than the announced length,
 * gives a null result, and nothing more is posted after that.
 */
package cn.pelritro.elckids;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import cn.pelritro.elckids.event.DownloadEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadApkTask extends AsyncTask<String, Integer, File> {
    private static final String TAG = "ELC";
    private Context mContext;

    public DownloadApkTask(Context ctx) {
        this.mContext = ctx;
    }

    @Override
    protected File doInBackground(String... appPath) {
        File file = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(appPath[0]).openConnection();
            // This is -1 when the server sends no length; then every progress value is 0 and the
            // final size check is skipped.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long done = 0;
            int lastProgress = -1;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                // Example: with a total of 20000, after 8192 bytes 819200/20000 gives 40.
                // Publishing only on change sends each percent at most once.
                int progress = total > 0 ? (int) (done * 100 / total) : 0;
                if (progress != lastProgress) {
                    lastProgress = progress;
                    publishProgress(progress);
                }
            }
            out.close();
            in.close();
            // A known length that was not fully received counts as a failed download, so the
            // installer is never opened on a truncated file.
            if (total > 0 && done != total) return null;
            return file;
        } catch (Exception e) {
            Log.e(TAG, "doInBackground: download failed " + appPath[0], e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        EventBus.getDefault().post(DownloadEvent.create(progress[0]));
    }

    @Override
    protected void onPostExecute(File file) {
        if (file == null) return;
        EventBus.getDefault().post("install");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // Needed because UpdateDialog passes the application context, and starting an activity
        // from a non-activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
