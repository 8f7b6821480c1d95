/*
 * Starts the StripeStandIn server, launches the activity the manifest names as launcher, lets four
 * seconds of main-looper time pass and prints the screen started next.
 */
package com.elrira;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StripeStandIn;

/** The start command (README): runs the manifest's launcher under Robolectric and prints the screen it reaches. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StripeStandIn.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Advancing the looper clock runs work posted with delays of up to four seconds, so a
        // screen started after a delay is caught.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(activity).getNextStartedActivity();
        // When the launcher started nothing, the launcher itself is the screen reached.
        System.out.println("Screen reached: " + (next == null ? launcher.getSimpleName() : next.getComponent().getClassName()));
    }
}
