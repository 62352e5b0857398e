/*
 * On create, builds a CheckHelper for this activity and starts its version check; on destroy,
 * releases the helper and the shared player engine before the platform teardown.
 */
package cn.pelritro.elckids;

import android.app.Activity;
import android.os.Bundle;

import cn.pelritro.elckids.media.PlayerEngineImpl;

public class MainActivity extends Activity {
    private CheckHelper mCheckHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCheckHelper = CheckHelper.create(this);
        mCheckHelper.checkNewVersion();
    }

    @Override
    protected void onDestroy() {
        mCheckHelper.onDestroyed();
        PlayerEngineImpl.onDestroy();
        super.onDestroy();
    }
}
