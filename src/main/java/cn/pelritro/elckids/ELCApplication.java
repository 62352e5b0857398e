/*
 * At process start, initializes the QR scanning library's display settings and runs ClearFileTask
 * through CommonUtils on the speech engine's record folder.
 */
package cn.pelritro.elckids;

import android.app.Application;

import cn.pelritro.elckids.utils.CommonUtils;

import com.chivox.AIEngineHelper;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

public class ELCApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ZXingLibrary.initDisplayOpinion(this);
        CommonUtils.executeAsyncTask(new ClearFileTask(getApplicationContext()), AIEngineHelper.getFilesDir(getApplicationContext()).getPath() + "/record/");
    }
}
