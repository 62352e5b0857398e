/*
 * Background task that clears WebView cache data and deletes day-old files from a given directory.
 * doInBackground first recursively deletes the app_webview folder under the app's files directory
 * and the two WebView databases. It then takes only the first argument as a directory and removes
 * its direct children that were last modified at least a full day ago. It returns false only when
 * the argument array is null.
 */
package cn.pelritro.elckids;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

public class ClearFileTask extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = "ELC";
    private Context mContext;
    public static String APP_CACAHE_DIRNAME = "/app_webview";

    public ClearFileTask(Context ctx) {
        this.mContext = ctx;
    }

    @Override
    protected Boolean doInBackground(String... baseDir) {
        //清除web缓存数据
        clearCacheFolder(new File(mContext.getFilesDir().getAbsolutePath() + APP_CACAHE_DIRNAME), System.currentTimeMillis());
        // Database deletion failures are only logged, so the directory sweep still runs.
        try {
            mContext.deleteDatabase("webview.db");
            mContext.deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            Log.e(TAG, "doInBackground: no find web cache database!");
        }

        if (baseDir == null) return false;
        String dir = baseDir[0];
        final File dirFile = new File(dir);
        if (dirFile.exists() && dirFile.isDirectory()) {
            long endTime = System.currentTimeMillis();
            File[] files = dirFile.listFiles();
            if (files != null) {
                for (File practiceFile : files) {
                    long startTime = practiceFile.lastModified();
                    // Integer division by 86,400,000 ms counts whole days: a file 30 hours old
                    // gives 1 and is deleted, while one 23 hours old gives 0 and is kept.
                    long dayCount = (endTime - startTime) / (1000 * 60 * 60 * 24);
                    if (dayCount >= 1) {
                        Log.d("AAA", "doInBackground: delete : " + practiceFile.getName());
                        practiceFile.delete();
                    }
                }
            }
        }
        return true;
    }

    /**
     * 清除缓存目录
     *
     * @param dir       目录
     * @param currentTime 当前系统时间
     * @return int      清除的文件数量
     */
    private int clearCacheFolder(File dir, long currentTime) {
        int deletedFiles = 0;
        if (dir != null && dir.isDirectory()) {
            try {
                // Children are cleared depth first, so a directory is emptied before its own
                // delete is tried. Because currentTime is taken at the start, nearly every entry
                // counts as older and is deleted.
                for (File child : dir.listFiles()) {
                    if (child.isDirectory()) {
                        deletedFiles += clearCacheFolder(child, currentTime);
                    }
                    if (child.lastModified() < currentTime) {
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deletedFiles;
    }

}
