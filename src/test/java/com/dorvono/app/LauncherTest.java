/*
 * Resolves the launcher activity from the manifest with an ACTION_MAIN, CATEGORY_LAUNCHER intent
 * limited to the app's package, and asserts that it is HomeActivity. It then starts that activity
 * with the same intent and prints the title and every visible non-empty text in its view tree,
 * walking the tree depth first.
 */
package com.dorvono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher does and prints what the home screen shows. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @BeforeClass
    public static void standIn() {
        TestSupport.startStandIn();
    }

    @Test
    public void launcherActivityFromTheManifestOpens() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.dorvono.app");
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        assertEquals(HomeActivity.class.getName(), launcher.activityInfo.name);

        Activity home = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        assertNotNull(home.findViewById(R.id.fullAnalysisCard));
        System.out.println("Screen: " + home.getTitle());
        print(home.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A hidden group returns before its children are visited, so its whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The indent is passed on unchanged, so all texts print at the same indent
                // whatever their depth.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
