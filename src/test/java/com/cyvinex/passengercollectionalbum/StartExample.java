package com.cyvinex.passengercollectionalbum;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts each launcher activity of the app under Robolectric and prints what its screen shows.
 * Run it with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void startTheLauncherScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            AlbumActivity activity = AlbumScreensTest.start(Class.forName(info.activityInfo.name).asSubclass(AlbumActivity.class));
            System.out.println(activity.getTitle() + ": " + AlbumScreensTest.titles(activity));
        }
    }
}
