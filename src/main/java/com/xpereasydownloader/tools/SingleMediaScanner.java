package com.xpereasydownloader.tools;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Scans one file through MediaScannerConnection, so a finished download shows in gallery apps.
 */
public class SingleMediaScanner {

    public SingleMediaScanner(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[] {file.getAbsolutePath()}, null, null);
    }
}
