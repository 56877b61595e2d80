package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start, not a test: Robolectric, the Android host here, launches AppActivity as the
 * launcher would, through create, start, resume and window focus. Run by "mvn test -Pstart",
 * which prints the app's log to the terminal.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void launch() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The package's launch Intent, read from the manifest, so AppActivity receives the Intent
        // the launcher would send.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, launcher);
        // setup() runs create, start, postCreate and resume, then makes the activity visible.
        AppActivity activity = controller.setup().get();
        // Robolectric reports no focus of its own: it is told the view that the window has focused.
        shadowOf(activity).setCurrentFocus(activity.getWindow().getCurrentFocus());
        controller.windowFocusChanged(true);
        // Runs the tasks waiting on the main looper, so work posted during focus handling is done
        // before the state is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("StartApp: AppActivity " + (activity.isResumed() ? "resumed" : "not resumed") + ", WebView "
                + (AppActivity.webView.getParent() != null ? "added" : "not added") + " and "
                + (AppActivity.webView.getVisibility() == View.GONE ? "hidden" : "shown"));
    }
}
