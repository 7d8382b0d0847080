/*
 * Drives the app through Robolectric in order: it builds and renders MainActivity from a launcher
 * intent, then turns the screen off, posts a notification to a newly created listener, follows the
 * activity the listener starts into LightUp, and follows LightUp's own start into the presenter
 * class it names, rendering that too. Each step takes the next intent from a shadow, so the steps
 * only work in this order.
 */
package com.torvalin.notifypro;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.PowerManager;
import android.view.View;

import com.torvalin.notifypro.appui.MainActivity;
import com.torvalin.notifypro.services.NotificationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this host: opens MainActivity as a launcher does, then hands the listener a
 * notification as the system does and opens the presenter that LightUp starts. It saves both
 * screens under target/screens. Run by the README's start command, not by the test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        save(Robolectric.buildActivity(MainActivity.class, launch).setup().get(), "main");

        Context app = RuntimeEnvironment.getApplication();
        // The emulated screen goes off before the notification arrives, as on a sleeping device.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        ServiceController<NotificationListener> service = Robolectric.buildService(NotificationListener.class).create();
        Notification notification = new Notification.Builder(app)
                .setSmallIcon(com.torvalin.notifyfree.R.drawable.statusbar_icon)
                .setContentTitle("Hello")
                .setContentText("A notification handed to the listener").build();
        // The shadow stores the notification and returns its key; reading it back through
        // getActiveNotifications gives the listener a StatusBarNotification shaped as the system
        // would hand it.
        String key = shadowOf(service.get()).addActiveNotification(app.getPackageName(), 1, notification);
        service.get().onNotificationPosted(service.get().getActiveNotifications(new String[]{key})[0]);

        // The intent the listener started is taken from the application's shadow and is expected
        // to name LightUp.
        Intent lightUp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity light = Robolectric.buildActivity(LightUp.class, lightUp).setup().get();
        Intent presenter = shadowOf(light).getNextStartedActivity();
        // The presenter class is resolved from the intent at run time, so whichever presenter
        // LightUp chose is built without being named here.
        Class<? extends Activity> type = Class.forName(presenter.getComponent().getClassName()).asSubclass(Activity.class);
        Activity shown = Robolectric.buildActivity(type, presenter).setup().get();
        // Runs the main-looper tasks that are still pending, so work the presenter posted during
        // setup is done before the screenshot.
        ShadowLooper.idleMainLooper();
        save(shown, "presenter");
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A view built off-screen has no size until it is measured and laid out, so the window is
        // fixed at 480 by 800 pixels and drawn into a bitmap of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens if it is missing; the path is relative to the working directory
        // of the run.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
