/*
 * Stand-in for the Chivox speech-scoring SDK's AIEngineHelper, which no registry serves.
 * Only the member that ELCApplication calls: the folder under which the SDK keeps its files.
 */
package com.chivox;

import android.content.Context;

import java.io.File;

public class AIEngineHelper {

    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }
}
