/*
 * Binds a received native ad to an app-supplied template view and wires up its clicks.
 * asyncLoadInfo requests an ad for a sid. When the response arrives and the template still exists,
 * it reports the result, arms delayed impression sending, and calls loadInfo. loadInfo fills
 * tagged child views (two titles, service name, icon, main image) and installs a gesture detector.
 * The single or double tap chosen by the coder runs onAdTouch, which reports the click and opens
 * either a market page plus a background click call, or the ad link in a browser. Once the main
 * image arrives and a link-button URL is set, the tagged link Button is restyled as a scaled,
 * bottom-anchored button with downloaded normal and pressed images.
 */
package com.amoad;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;

/**
 * Nativeビューのユーティリティ
 *
 */
class NativeViewUtil {
    /**
     * Log tag for the click messages written by startWebBrowser.
     */
    private static final String TAG = NativeViewUtil.class.getSimpleName();

    /**
     * With a null root, the layout_ attributes of the inflated root element are not applied, and
     * the returned view is not attached to any parent.
     */
    static View inflate(Context context, int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, null);
    }
    
    /**
     * Requests an ad through the manager. The template is held only through templateViewRef, so a
     * template that is collected before the response arrives gets no callbacks at all, not even a
     * failure.
     */
    static void asyncLoadInfo(
            final Context context,
            final String sid,
            final String tag,
            final WeakReference templateViewRef,
            final AMoAdNativeFailureListener failureListener,
            final AMoAdNativeListener nativeListener,
            final AMoAdNativeViewCoder coder,
            final Analytics analytics) {
        
        AMoAdNativeManager.getInstance(context).requestAd(sid, new OnResponseListener() {
            public void onResponse(
                    String sid,
                    AMoAdNativeListener.Result result,
                    AMoAdNativeInfo nativeInfo) {
                
                View convertView = (View) templateViewRef.get();
                if (convertView != null) {
                    // onReceived runs first, so the listener sees the request result before the
                    // failure callback or any image callbacks.
                    invokeOnReceived(sid, tag, convertView, result, nativeListener);
                    
                    if (nativeInfo == null) {
                        if (failureListener != null) failureListener.onFailure(sid, tag, convertView);
                    } else {
                        // Attaching analytics here is what makes onAdTouch append it to the click
                        // URL.
                        nativeInfo.mAnalytics = analytics;
                        // Impression tracking is armed before binding, so it starts even while the
                        // images are still loading.
                        sendImpressionIfKeepShown(convertView, nativeInfo, tag);
                        loadInfo(context, convertView, nativeInfo, sid, tag, failureListener, nativeListener, coder);
                    }
                }
            }
        });
    }
    
    /**
     * Each binding is optional. A tag that is missing, or that belongs to a view of the wrong
     * type, is skipped silently, so a template only needs the tagged children it wants filled.
     */
    static void loadInfo(
            final Context context,
            final View convertView,
            final AMoAdNativeInfo nativeInfo,
            final String sid,
            final String tag,
            final AMoAdNativeFailureListener failureListener,
            final AMoAdNativeListener nativeListener,
            final AMoAdNativeViewCoder coder) {
        
        
        // Image and gesture callbacks can run long after this call. They get the view through this
        // reference, and the invoke helpers drop the callback once it has been collected.
        final WeakReference convertViewRef = new WeakReference(convertView);
        final View titleLongView = convertView.findViewWithTag("AMoAdNativeViewTitleLong");
        if (titleLongView instanceof TextView) {
            TextView textView = (TextView) titleLongView;
            textView.setText(nativeInfo.getTitleLong());
        }
        
        final View titleShortView = convertView.findViewWithTag("AMoAdNativeViewTitleShort");
        if (titleShortView instanceof TextView) {
            TextView textView = (TextView) titleShortView;
            textView.setText(nativeInfo.getTitleShort());
        }
        
        final View serviceNameView = convertView.findViewWithTag("AMoAdNativeViewServiceName");
        if (serviceNameView instanceof TextView) {
            TextView textView = (TextView) serviceNameView;
            textView.setText(nativeInfo.getServiceName());
        }
        
        // One wrapper is shared by the icon and main-image loads, so the failure listener fires at
        // most once per loadInfo call. For example, if both images fail, only the first failure
        // reaches it.
        final FailureListenerWrapper failureWrapper = new FailureListenerWrapper(failureListener);
        final View iconImageView = convertView.findViewWithTag("AMoAdNativeViewIconImage");
        if (iconImageView instanceof ImageView) {
            ImageView imageView = (ImageView) iconImageView;
            // Clears the icon first, so a reused template does not show the previous ad's bitmap
            // while the new one loads.
            imageView.setImageBitmap(null);

            final WeakReference iconImageRef = new WeakReference(imageView);
            nativeInfo.loadIcon(imageView, new AMoAdNativeInfo.ImageLoadListener() {
                public void onImageLoad(String url, Bitmap bitmap) {
                    ImageView view = (ImageView) iconImageRef.get();
                    if (view != null && bitmap != null) {
                        view.setImageBitmap(bitmap);
                    }
                    
                    // A null bitmap counts as a failed load. It is reported even when the
                    // ImageView itself is gone.
                    if (bitmap == null) {
                        failureWrapper.onFailure(sid, tag, convertView);
                    }
                    
                    AMoAdNativeListener.Result result = (bitmap != null)
                            ? AMoAdNativeListener.Result.Success : AMoAdNativeListener.Result.Failure;
                    invokeOnIconReceived(sid, tag, (View) convertViewRef.get(), result, nativeListener);
                }
            });
        }

        final View mainImageView = convertView.findViewWithTag("AMoAdNativeViewMainImage");
        if (mainImageView instanceof ImageView) {
            ImageView imageView = (ImageView) mainImageView;
            imageView.setImageBitmap(null);

            final WeakReference mainImageRef = new WeakReference(imageView);
            nativeInfo.loadImage(imageView, new AMoAdNativeInfo.ImageLoadListener() {
                public void onImageLoad(String url, Bitmap bitmap) {
                    ImageView view = (ImageView) mainImageRef.get();
                    if (view != null && bitmap != null) {
                        view.setImageBitmap(bitmap);
                        
                        // The link button is rendered only after the main image has been set, and
                        // only if a link-button URL exists. A failed main image therefore means no
                        // button.
                        if (!TextUtils.isEmpty(nativeInfo.mLinkButtonUrl)) {
                            renderPreRollButton(context, convertView, nativeInfo);
                        }
                    }
                    
                    if (bitmap == null) {
                        failureWrapper.onFailure(sid, tag, convertView);
                    }
                    
                    AMoAdNativeListener.Result result = (bitmap != null)
                            ? AMoAdNativeListener.Result.Success : AMoAdNativeListener.Result.Failure;
                    invokeOnImageReceived(sid, tag, (View) convertViewRef.get(), result, nativeListener);
                }
            });
        }
        
        final View linkView = convertView.findViewWithTag("AMoAdNativeViewLink");
        // Touches are taken from the tagged link view when one exists; otherwise the whole
        // template is the touch target.
        final View touchView = (linkView != null) ? linkView : convertView;
        final GestureDetector gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                boolean intercept = false;
                
                // Only the gesture selected by the coder counts as a click. The other gesture
                // returns false, so it is not consumed.
                if (coder.getTouchType() == AMoAdNativeViewCoder.TouchType.DoubleTap) {
                    onAdTouch(context, nativeInfo, sid, tag, (View) convertViewRef.get(), nativeListener);
                    intercept = true;
                }
                
                return intercept;
            }
            
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                boolean intercept = false;
                
                if (coder.getTouchType() == AMoAdNativeViewCoder.TouchType.SingleTap) {
                    onAdTouch(context, nativeInfo, sid, tag, (View) convertViewRef.get(), nativeListener);
                    intercept = true;
                }
                
                return intercept;
            }
        });
        
        // GestureDetector's onDown result is false here, so the touch listener does not consume
        // ACTION_DOWN. Being clickable makes the view's own onTouchEvent consume it, so the later
        // events, including the UP needed for taps, keep arriving.
        touchView.setClickable(true);
        touchView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                return gesture.onTouchEvent(e);
            }
        });
    }
    
    /**
     * Reports the click, then builds the click URL from mLink plus the analytics parameters, then
     * picks a destination.
     */
    static void onAdTouch(
            final Context context,
            final AMoAdNativeInfo nativeInfo,
            final String sid,
            final String tag,
            final View convertView,
            final AMoAdNativeListener nativeListener) {
        
        invokeOnClicked(sid, tag, convertView, nativeListener);

        String adUrl = nativeInfo.mLink;
        adUrl = appendParameter(adUrl, nativeInfo.mAnalytics);

        // The store path needs both the direct-store flag and a non-empty app id. Otherwise the
        // browser path is used, even when the flag is set.
        if (nativeInfo.mUseDirectStore && !TextUtils.isEmpty(nativeInfo.mAppId)) {
            startGooglePlay(context, nativeInfo.mAppId);
            // The click call still runs when the market page could not be opened, because
            // startGooglePlay swallows that exception.
            startClickCall(context, adUrl, nativeInfo.mIdfa, tag);
        } else {
            startWebBrowser(context, adUrl);
        }
    }
    
    /**
     * Undoes what loadInfo puts on screen: texts and images are emptied, and the touch listener is
     * removed from the same target loadInfo chose (the link view, or else the template).
     */
    static void clearView(Context context, View convertView) {
        final View titleLongView = convertView.findViewWithTag("AMoAdNativeViewTitleLong");
        if (titleLongView instanceof TextView) {
            TextView textView = (TextView) titleLongView;
            textView.setText(null);
        }
        
        final View titleShortView = convertView.findViewWithTag("AMoAdNativeViewTitleShort");
        if (titleShortView instanceof TextView) {
            TextView textView = (TextView) titleShortView;
            textView.setText(null);
        }
        
        final View serviceNameView = convertView.findViewWithTag("AMoAdNativeViewServiceName");
        if (serviceNameView instanceof TextView) {
            TextView textView = (TextView) serviceNameView;
            textView.setText(null);
        }
        
        final View iconImageView = convertView.findViewWithTag("AMoAdNativeViewIconImage");
        if (iconImageView instanceof ImageView) {
            ImageView imageView = (ImageView) iconImageView;
            imageView.setImageBitmap(null);
        }

        final View mainImageView = convertView.findViewWithTag("AMoAdNativeViewMainImage");
        if (mainImageView instanceof ImageView) {
            ImageView imageView = (ImageView) mainImageView;
            imageView.setImageBitmap(null);
        }

        final View linkView = convertView.findViewWithTag("AMoAdNativeViewLink");
        final View view = (linkView != null) ? linkView : convertView;
        view.setOnTouchListener(null);
    }
    
    /**
     * The value is URL-encoded as UTF-8 before the append. The empty-name or empty-value check in
     * appendParameter then applies to the encoded value.
     */
    static String appendUrlEncodeParameter(String url, String name, String value) {
        value = AMoAdUtils.encode(value, "utf-8");
        return appendParameter(url, name, value);
    }
    
    /**
     * Always joins with '&', so url is expected to carry a query already. String.valueOf turns a
     * null url into the text "null".
     */
    static String appendParameter(String url, Analytics analytics) {
        
        if (analytics != null) {
            url = new StringBuilder(String.valueOf(url))
                .append('&').append(analytics.toString())
                .toString();
        }
        
        return url;
    }
    
    static String appendParameter(String url, String name, String value) {
        
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
            url = new StringBuilder(String.valueOf(url))
                .append('&')
                .append(name)
                .append('=')
                .append(value)
                .toString();
        }
        
        return url;
    }

    /**
     * Opens the store details page for appId through a market: URI. If no app handles it, the
     * ActivityNotFoundException is ignored and nothing opens.
     */
    private static void startGooglePlay(Context context, String appId) {
        
        try {
            String url = "market://details?id=" + appId;
            // NEW_TASK lets a non-Activity context start the activity.
            startActivity(context, url, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (android.content.ActivityNotFoundException e) {}
    }
    
    /**
     * Logs before and after the launch. A missing handler is logged at info level and not
     * rethrown.
     */
    private static void startWebBrowser(Context context, String url) {
        try {
            AMoAdLogger.getInstance().i(TAG, MessageFormat.format("click sending(url={0})", url));
            startActivity(context, url, Intent.FLAG_ACTIVITY_NEW_TASK);
            AMoAdLogger.getInstance().i(TAG, MessageFormat.format("click sending...success(url={0})", url));
        } catch (android.content.ActivityNotFoundException e) {
            AMoAdLogger.getInstance().i(TAG, MessageFormat.format("click sending...failure(url={0})", url));
        }
    }
    
    private static void startActivity(Context context, String url, int flags) {
        
        // Uri.parse accepts any string. A URL that no installed app handles surfaces as
        // ActivityNotFoundException to the caller.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(flags);
        
        context.startActivity(intent);
    }

    /**
     * Appends tag, uid and id_type in that order, each URL-encoded and each skipped when empty.
     * The call is then sent with the globally stored user agent.
     */
    private static void startClickCall(Context context, String url, AMoAdIdfa idfa, String tag) {
        
        url = appendUrlEncodeParameter(url, "tag", tag);
        url = appendUrlEncodeParameter(url, "uid", idfa.getUid());
        url = appendUrlEncodeParameter(url, "id_type", idfa.getType());

        AMoAdUtils.startClickCall(url, AMoAdGlobal.getInstance(context).getUserAgent());
    }
    
    /**
     * Waits for the view's first pre-draw, then hands it to the manager together with the delay
     * and the ad. The listener removes itself after doing so, and it returns true in every branch,
     * so drawing is never cancelled.
     */
    static void sendImpressionIfKeepShown(final View convertView, final AMoAdNativeInfo nativeInfo, final String tag) {
        final int delayMillis = nativeInfo.mImpDelayMillis;
    
        final WeakReference weakView = new WeakReference(convertView);
        convertView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                View view = (View) weakView.get();
                if (view == null) {
                    return true;
                }
                
                // keep returns the reference that is passed on to the manager alongside the live
                // view.
                final WeakReference keepViewRef = KeepViewManager.keep(weakView);
                
                AMoAdNativeManager.getInstance(view.getContext())
                    .sendImpressionIfKeepShown(view, keepViewRef, delayMillis, nativeInfo, tag);
    
                // The observer is fetched again rather than reusing the one registered on, because
                // a removal call on an observer that is no longer alive throws
                // IllegalStateException.
                ViewTreeObserver observer = view.getViewTreeObserver();
                if (observer != null && observer.isAlive()) {
                    observer.removeOnPreDrawListener(this);
                }
                
                return true;
            }
        });
    }
    
    /**
     * The invoke helpers below forward to the listener only when both the view and the listener
     * are non-null. That covers collected views and callers without a listener.
     */
    static void invokeOnReceived(String sid, String tag, View view, AMoAdNativeListener.Result result,
            AMoAdNativeListener listener) {
        
        if (view != null && listener != null) {
            listener.onReceived(sid, tag, view, result);
        }
    }
    
    static void invokeOnIconReceived(String sid, String tag, View view, AMoAdNativeListener.Result result,
            AMoAdNativeListener listener) {
        
        if (view != null && listener != null) {
            listener.onIconReceived(sid, tag, view, result);
        }
    }
    
    static void invokeOnImageReceived(String sid, String tag, View view, AMoAdNativeListener.Result result,
            AMoAdNativeListener listener) {
        
        if (view != null && listener != null) {
            listener.onImageReceived(sid, tag, view, result);
        }
    }
    
    static void invokeOnClicked(String sid, String tag, View view, AMoAdNativeListener listener) {
        
        if (view != null && listener != null) {
            listener.onClicked(sid, tag, view);
        }
    }
    
    /**
     * Landscape scales by view height over 480 dp; portrait scales by width over 320 dp. Sizes of
     * zero or less (a view not laid out yet) fall back to the screen size. Example: if
     * dpiToPixel(320, density) yields 640, a 1080-px-wide portrait view gives 1080 / 640 = 1.6875.
     */
    private static float getPreRollButtonScale(Context context, int viewWidth, int viewHeight) {
        
        final float density = AMoAdUtils.getDensity(context);
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        
        if (viewWidth <= 0) viewWidth = metrics.widthPixels;
        if (viewHeight <= 0) viewHeight = metrics.heightPixels;
        
        final float scale;
        if (AMoAdUtils.isLandScape(context)) {
            scale = (float) viewHeight / AMoAdUtils.dpiToPixel(480, density);
        } else {
            scale = (float) viewWidth / AMoAdUtils.dpiToPixel(320, density);
        }
        
        return scale;
    }
    
    /**
     * Acts only when the link-tagged view is a Button. The normal image is downloaded and rendered
     * when it arrives. If a pressed-image URL exists, that image is downloaded afterwards and the
     * button is rendered again with both.
     */
    static void renderPreRollButton(final Context context, final View convertView, final AMoAdNativeInfo nativeInfo) {
        
        final View linkView = convertView.findViewWithTag("AMoAdNativeViewLink");
        if (linkView instanceof Button) {
            final Button linkButton = (Button) linkView;
            final WeakReference buttonRef = new WeakReference(linkButton);
            AMoAdNativeInfo.ImageLoadListener forListener = new AMoAdNativeInfo.ImageLoadListener() {
                // normal may be null after a failed download, in which case the render shows the
                // default label and background.
                public void onImageLoad(String url, final Bitmap normal) {
                    final Button button = (Button) buttonRef.get();
                    if (button != null) {
                        renderPreRollButtonImages(context, convertView, button, normal, null);
                        
                        if (!TextUtils.isEmpty(nativeInfo.mLinkPressButtonUrl)) {
                            BitmapDownloadManager manager = BitmapDownloadManager.getInstance(context);
                            // A new Button that is not in the layout is passed as the view for the
                            // pressed-image download; the result reaches the real button through
                            // buttonRef.
                            manager.download(new ImageLoadInfo(new Button(context), nativeInfo.mLinkPressButtonUrl, new AMoAdNativeInfo.ImageLoadListener() {
                                public void onImageLoad(String url, Bitmap press) {
                                    final Button b = (Button) buttonRef.get();
                                    if (b != null) {
                                        renderPreRollButtonImages(context, convertView, b, normal, press);
                                    }
                                }
                            }));
                        }
                    }
                }
            };
            BitmapDownloadManager manager = BitmapDownloadManager.getInstance(context);
            manager.download(new ImageLoadInfo(linkButton, nativeInfo.mLinkButtonUrl, forListener));
        }
    }
    
    /**
     * Precondition: the button's layout params must be FrameLayout.LayoutParams, or the cast below
     * throws ClassCastException.
     */
    static void renderPreRollButtonImages(
            final Context context,
            final View convertView,
            final Button linkButton,
            final Bitmap normal,
            final Bitmap press) {
        
        final float density = AMoAdUtils.getDensity(context);

        float scale = getPreRollButtonScale(context, convertView.getWidth(), convertView.getHeight());
        int bottomMargin = 0;
        
        // The bottom margin in dp depends on orientation: 61 in landscape, 91 in portrait.
        if (AMoAdUtils.isLandScape(context)) {
            bottomMargin = 61;
        } else {
            bottomMargin = 91;
        }
        
        linkButton.setWidth(AMoAdUtils.dpiToPixel(206, density));
        linkButton.setHeight(AMoAdUtils.dpiToPixel(48, density));
        // View scaling pivots on the centre by default and does not change the layout size, so the
        // button is laid out at 206x48 dp but drawn scaled.
        linkButton.setScaleX(scale);
        linkButton.setScaleY(scale);
        
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) linkButton.getLayoutParams();
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layoutParams.bottomMargin = AMoAdUtils.dpiToPixel(bottomMargin, density);
        linkButton.setLayoutParams(layoutParams);
        
        Drawable drawable = null;
        String text = null;
        
        // Both images missing gives a fixed label on the default background. Otherwise the text is
        // cleared and a state list is built: normal only sets the not-pressed state, pressed only
        // is used for both states, and with both each gets its own.
        if (normal == null && press == null) {
            text = "詳細はこちら";
            drawable = getDefaultButtonBackground();
        } else {
            Resources resources = context.getResources();
            
            StateListDrawable d = new StateListDrawable();
            if (normal != null && press == null) {
                d.addState(new int[] { -android.R.attr.state_pressed }, new BitmapDrawable(resources, normal));
            } else if (normal == null && press != null) {
                d.addState(new int[] { -android.R.attr.state_pressed }, new BitmapDrawable(resources, press));
                d.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(resources, press));
            } else {
                d.addState(new int[] { -android.R.attr.state_pressed }, new BitmapDrawable(resources, normal));
                d.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(resources, press));
            }
            
            drawable = d;
        }

        linkButton.setText(text);
        linkButton.setBackgroundDrawable(drawable);
    }

    /**
     * Two layers: a filled rectangle inset 5 px on each side, under a 10-px stroke on the full
     * bounds. The stroke is centred on the edge, so its inner 5 px meets the fill exactly.
     */
    private static Drawable getDefaultButtonBackground() {
        
        ShapeDrawable inside = new ShapeDrawable(new RectShape());
        inside.getPaint().setColor(Color.parseColor("#FFBF00"));
        inside.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        inside.getPaint().setAntiAlias(true);
        
        ShapeDrawable line = new ShapeDrawable(new RectShape());
        line.getPaint().setColor(Color.parseColor("#FFFFFF"));
        line.getPaint().setStyle(Paint.Style.STROKE);
        line.getPaint().setAntiAlias(true);
        line.getPaint().setStrokeWidth(10);
        
        LayerDrawable drawable = new LayerDrawable(new Drawable[] { inside, line });
        drawable.setLayerInset(0, 5, 5, 5, 5);

        return drawable;
    }
    
    /**
     * Maps listener results to AMoAdResult results. A null result throws NullPointerException at
     * the switch.
     */
    static AMoAdResult.Result convert(AMoAdNativeListener.Result result) {
        
        AMoAdResult.Result results = null;
        
        switch (result) {
            case Success :
                results = AMoAdResult.Result.Success;
                break;
                
            case Empty :
                results = AMoAdResult.Result.Empty;
                break;
                
            case Failure :
            // Failure and any other constant both map to Failure.
            default :
                results = AMoAdResult.Result.Failure;
                break;
        }
        
        return results;
    }
    
    /**
     * A one-shot failure listener: the first onFailure is forwarded and the delegate is then
     * dropped, so later calls do nothing. A null delegate makes every call a no-op.
     */
    static final class FailureListenerWrapper implements AMoAdNativeFailureListener {
        
        private AMoAdNativeFailureListener mListener;
        
        FailureListenerWrapper(AMoAdNativeFailureListener listener) {
            mListener = listener;
        }
        
        public void onFailure(String sid, String tag, View convertView) {
            if (mListener != null) {
                mListener.onFailure(sid, tag, convertView);
                mListener = null;
            }
        }
    }
}
