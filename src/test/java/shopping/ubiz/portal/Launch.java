/*
 * Resolves this app's launcher activity the way the platform would from the manifest, drives it
 * through create, start, resume and visible in Robolectric, and prints what the first screen
 * holds. The printed values are the intro video URI, the skip button's text and, after clicking
 * skip, the URL the web view last loaded. Nothing is asserted, so the output is only read from
 * standard out.
 */
package shopping.ubiz.portal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The host's part: Android would start the manifest's launcher activity; here Robolectric does.
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        // The intent is limited to this package so that only the app's own launcher activity can
        // match.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws IndexOutOfBoundsException if no launcher activity resolves; if several do,
        // the first one returned is used.
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(found.activityInfo.packageName, found.activityInfo.name);
        // asSubclass throws ClassCastException if the resolved class is not an Activity, and
        // visible() attaches the window so that findViewById can reach the content frame.
        Activity activity = Robolectric.buildActivity(Class.forName(found.activityInfo.name)
                .asSubclass(Activity.class), launcher).create().start().resume().visible().get();
        // This is the layout the activity placed under the content frame; child 0 holds the video
        // before skip and the web view after it, and child 1 holds the skip button.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Button skip = (Button) root.getChildAt(1);
        System.out.println(shadowOf((VideoView) root.getChildAt(0)).getVideoURIString());
        System.out.println(skip.getText());
        skip.performClick();
        // Child 0 is read again here because the click replaces the video with the web view.
        System.out.println(shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl());
    }
}
