// Stand-in for part of the AMoAD ad SDK (not served here), holding only what NativeViewUtil calls.
// The fields are what an ad response would fill; images load through BitmapDownloadManager.
package com.amoad;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class AMoAdNativeInfo {
    public interface ImageLoadListener {
        void onImageLoad(String url, Bitmap bitmap);
    }

    String mTitleLong;
    String mTitleShort;
    String mServiceName;
    String mIconUrl;
    String mImageUrl;
    String mLink;
    String mLinkButtonUrl;
    String mLinkPressButtonUrl;
    String mAppId;
    boolean mUseDirectStore;
    int mImpDelayMillis;
    AMoAdIdfa mIdfa;
    Analytics mAnalytics;

    public String getTitleLong() {
        return mTitleLong;
    }

    public String getTitleShort() {
        return mTitleShort;
    }

    public String getServiceName() {
        return mServiceName;
    }

    void loadIcon(ImageView view, ImageLoadListener listener) {
        BitmapDownloadManager.getInstance(view.getContext()).download(new ImageLoadInfo(view, mIconUrl, listener));
    }

    void loadImage(ImageView view, ImageLoadListener listener) {
        BitmapDownloadManager.getInstance(view.getContext()).download(new ImageLoadInfo(view, mImageUrl, listener));
    }
}
