/*
 * Robolectric tests of NativeViewUtil, which fills a view template from an AMoAdNativeInfo, wires
 * the link tap and builds the click URL. Each test builds a fresh FrameLayout whose children carry
 * the tags NativeViewUtil looks up. The listener and failure callback append to heard, so the
 * order of callbacks can be checked as one list. coder fixes the touch type each load uses, and
 * tap sends a short down-up pair.
 */
package com.amoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeViewUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callback log in arrival order; JUnit creates a new instance for each test, so the log starts
     * empty.
     */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void loadInfoFillsTheTaggedViewsAndReportsEachImage() throws Exception {
        FrameLayout template = template();
        AMoAdNativeInfo info = info();
        // The icon comes from a real local PNG and the main image from an address that cannot
        // load, so one image succeeds and the other fails.
        info.mIconUrl = "file://" + png().getPath();
        info.mImageUrl = "https://ads.example/missing.png";

        NativeViewUtil.loadInfo(app, template, info, "sid", "tag", failures(), listener(), coder(AMoAdNativeViewCoder.TouchType.SingleTap));

        assertEquals("A long title", ((TextView) template.findViewWithTag("AMoAdNativeViewTitleLong")).getText().toString());
        assertEquals("Short", ((TextView) template.findViewWithTag("AMoAdNativeViewTitleShort")).getText().toString());
        assertEquals("Service", ((TextView) template.findViewWithTag("AMoAdNativeViewServiceName")).getText().toString());
        assertNotNull(((ImageView) template.findViewWithTag("AMoAdNativeViewIconImage")).getDrawable());
        // Order checked here: the icon's Success, then the failure callback, then onImageReceived
        // with Failure.
        assertEquals(List.of("icon Success", "failure", "image Failure"), heard);

        // clearView empties the texts and leaves the icon drawable without a bitmap.
        NativeViewUtil.clearView(app, template);
        assertEquals("", ((TextView) template.findViewWithTag("AMoAdNativeViewTitleLong")).getText().toString());
        assertNull(((BitmapDrawable) ((ImageView) template.findViewWithTag("AMoAdNativeViewIconImage")).getDrawable()).getBitmap());
    }

    @Test
    public void theChosenTapOpensTheLinkWithAnalyticsAndTheOtherTapDoesNothing() {
        FrameLayout template = template();
        AMoAdNativeInfo info = info();
        // The first load uses DoubleTap, so a single tap opens nothing; the second load uses
        // SingleTap and rewires the same link button.
        NativeViewUtil.loadInfo(app, template, info, "sid", "tag", null, listener(), coder(AMoAdNativeViewCoder.TouchType.DoubleTap));
        tap(template.findViewWithTag("AMoAdNativeViewLink"));
        assertNull(shadowOf(app).getNextStartedActivity());

        NativeViewUtil.loadInfo(app, template, info, "sid", "tag", null, listener(), coder(AMoAdNativeViewCoder.TouchType.SingleTap));
        tap(template.findViewWithTag("AMoAdNativeViewLink"));

        Intent opened = shadowOf(app).getNextStartedActivity();
        // The analytics pairs are appended in insertion order and form-encoded, so the space in
        // the name becomes a plus sign.
        assertEquals("https://ads.example/click?id=1&src=app&name=a+b", opened.getDataString());
        // NEW_TASK is required because the activity is started from the application context.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(heard.contains("clicked"));
    }

    @Test
    public void directStoreModeOpensTheStorePage() {
        AMoAdNativeInfo info = info();
        info.mUseDirectStore = true;
        info.mAppId = "com.example.game";
        info.mIdfa = new AMoAdIdfa("u 1", "aaid");

        // With mUseDirectStore set, the store page for mAppId opens instead of the link, and no
        // second activity is started.
        NativeViewUtil.onAdTouch(app, info, "sid", "tag", template(), null);

        assertEquals("market://details?id=com.example.game", shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void urlParametersAreEncodedAndEmptyOnesLeftOut() {
        // appendUrlEncodeParameter encodes the value (& becomes %26) and skips an empty value;
        // appendParameter skips an empty key or null Analytics, and with a null base URL the text
        // null is kept.
        assertEquals("u?a=1&tag=x%26y", NativeViewUtil.appendUrlEncodeParameter("u?a=1", "tag", "x&y"));
        assertEquals("u?a=1", NativeViewUtil.appendUrlEncodeParameter("u?a=1", "uid", ""));
        assertEquals("u?a=1", NativeViewUtil.appendParameter("u?a=1", "", "v"));
        assertEquals("u?a=1", NativeViewUtil.appendParameter("u?a=1", (Analytics) null));
        assertEquals("null&k=v", NativeViewUtil.appendParameter(null, new Analytics().put("k", "v")));
    }

    @Test
    public void resultsConvertOneToOne() {
        assertEquals(AMoAdResult.Result.Success, NativeViewUtil.convert(AMoAdNativeListener.Result.Success));
        assertEquals(AMoAdResult.Result.Empty, NativeViewUtil.convert(AMoAdNativeListener.Result.Empty));
        assertEquals(AMoAdResult.Result.Failure, NativeViewUtil.convert(AMoAdNativeListener.Result.Failure));
    }

    @Test
    public void thePreRollButtonShowsTextWithoutImagesAndTheImageWithOne() {
        FrameLayout template = template();
        Button button = (Button) template.findViewWithTag("AMoAdNativeViewLink");

        // With no images the button keeps its text; with only a normal bitmap the text is cleared
        // and a StateListDrawable whose current state shows that bitmap becomes the background.
        NativeViewUtil.renderPreRollButtonImages(app, template, button, null, null);
        assertEquals("詳細はこちら", button.getText().toString());

        Bitmap normal = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        NativeViewUtil.renderPreRollButtonImages(app, template, button, normal, null);
        assertEquals("", button.getText().toString());
        assertTrue(button.getBackground() instanceof StateListDrawable);
        assertEquals(normal, ((BitmapDrawable) button.getBackground().getCurrent()).getBitmap());
    }

    @Test
    public void anAdRequestIsAnsweredThatThereIsNone() {
        FrameLayout template = template();

        // The request comes back Empty: onReceived gets Empty, then the failure callback runs, and
        // the template's texts stay empty.
        NativeViewUtil.asyncLoadInfo(app, "sid", "tag", new WeakReference(template), failures(), listener(),
                coder(AMoAdNativeViewCoder.TouchType.SingleTap), new Analytics());

        assertEquals(List.of("received Empty", "failure"), heard);
        assertEquals("", ((TextView) template.findViewWithTag("AMoAdNativeViewTitleLong")).getText().toString());
    }

    private FrameLayout template() {
        FrameLayout template = new FrameLayout(app);
        String[] texts = {"AMoAdNativeViewTitleLong", "AMoAdNativeViewTitleShort", "AMoAdNativeViewServiceName"};
        for (String tag : texts) {
            TextView view = new TextView(app);
            view.setTag(tag);
            template.addView(view);
        }
        for (String tag : new String[]{"AMoAdNativeViewIconImage", "AMoAdNativeViewMainImage"}) {
            ImageView view = new ImageView(app);
            view.setTag(tag);
            template.addView(view);
        }
        Button link = new Button(app);
        link.setTag("AMoAdNativeViewLink");
        // Given a 10 by 10 size, which the coordinates used in tap fall within.
        template.addView(link, new FrameLayout.LayoutParams(10, 10));
        return template;
    }

    private static AMoAdNativeInfo info() {
        AMoAdNativeInfo info = new AMoAdNativeInfo();
        info.mTitleLong = "A long title";
        info.mTitleShort = "Short";
        info.mServiceName = "Service";
        info.mLink = "https://ads.example/click?id=1";
        info.mAnalytics = new Analytics().put("src", "app").put("name", "a b");
        return info;
    }

    private File png() throws Exception {
        File file = File.createTempFile("icon", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void tap(View view) {
        // A down at time 0 and an up 50 ms later at the same point, making a short single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static AMoAdNativeViewCoder coder(AMoAdNativeViewCoder.TouchType type) {
        // The lambda serves as the coder and always returns the fixed touch type.
        return () -> type;
    }

    private AMoAdNativeFailureListener failures() {
        return (sid, tag, view) -> heard.add("failure");
    }

    private AMoAdNativeListener listener() {
        return new AMoAdNativeListener() {
            public void onReceived(String sid, String tag, View view, Result result) {
                heard.add("received " + result);
            }

            public void onIconReceived(String sid, String tag, View view, Result result) {
                heard.add("icon " + result);
            }

            public void onImageReceived(String sid, String tag, View view, Result result) {
                heard.add("image " + result);
            }

            public void onClicked(String sid, String tag, View view) {
                heard.add("clicked");
            }
        };
    }
}
