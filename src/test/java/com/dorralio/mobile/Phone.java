package com.dorralio.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import modelhost.ModelHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * Test helper: the app as its user drives it, started from the launcher on an arm64 phone with the
 * stand-in model host up.
 */
final class Phone {
    static MicroApp app() { return (MicroApp) RuntimeEnvironment.getApplication(); }

    static Activity open() throws Exception {
        ModelHost.start();
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, launch).setup().get();
    }

    static List<View> views(View view) {
        List<View> all = new ArrayList<>();
        all.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) all.addAll(views(group.getChildAt(index)));
        }
        return all;
    }

    static TextView find(View root, String prefix) {
        for (View view : views(root))
            if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) return (TextView) view;
        throw new AssertionError("屏幕上没有：" + prefix);
    }

    static String state(Activity screen, String id) {
        return find(screen.getWindow().getDecorView(), id + "  ").getText().toString().substring(id.length() + 2);
    }

    /** Taps the button labelled label in the row of model id, or anywhere when id is null. */
    static void tap(Activity screen, String id, String label) {
        View root = screen.getWindow().getDecorView();
        if (id != null) root = (View) find(root, id + "  ").getParent();
        Button button = (Button) find(root, label);
        button.performClick();
    }

    /** Runs the main looper, as the screen does while threads report back, until the condition holds or time runs out. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int round = 0; round < 3000 && !condition.getAsBoolean(); round++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void await(Activity screen, String id, String state) throws InterruptedException {
        await(() -> state(screen, id).equals(state));
        assertEquals(state, state(screen, id));
    }
}
