// Stand-in for part of the AMoAD ad SDK (not served here), holding only what NativeViewUtil calls.
// Nothing is downloaded here: a local file URL or path is decoded, and anything else gives null.
package com.amoad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;

class BitmapDownloadManager {
    private static BitmapDownloadManager instance;

    static synchronized BitmapDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new BitmapDownloadManager();
        }
        return instance;
    }

    void download(ImageLoadInfo info) {
        Bitmap bitmap = null;
        if (info.url != null) {
            String path = info.url.startsWith("file:") ? Uri.parse(info.url).getPath() : info.url;
            if (path != null && new File(path).isFile()) {
                bitmap = BitmapFactory.decodeFile(path);
            }
        }
        info.listener.onImageLoad(info.url, bitmap);
    }
}
