/*
 * Runs the app for interaction or a screenshot: it starts the launcher activity and then loops
 * about every 40 ms until time runs out or the window closes. Each pass turns queued mouse events
 * into touchscreen events and advances the main looper. It builds every activity the app started,
 * answering permission requests, and tears down activities that are finishing. It then draws all
 * windows into one image, shown scaled in the window. The mouse listener and the loop run on
 * different threads and share only the touches queue; the last frame is saved as a PNG.
 */
package com.cydavel.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.inspector.WindowInspector;

import com.cydavel.ccreading.reader.data.ApiConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowUiAutomation;

import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import standin.server.StandInServer;

/**
 * Starts the app on a screen: mvn -B test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 * [-Dccreader.server=URL] [-Dlaunch.seconds=N] [-Dlaunch.scale=0.5] [-Dlaunch.permissions=deny]. The launcher
 * intent opens WelcomeActivity; the stand-in server runs in-process unless ccreader.server is given; the last
 * screen is written to screen.png in the build folder (target/). With DISPLAY set a window shows the screen and takes mouse clicks as
 * touches; Android's permission requests are answered by launch.permissions (default: granted).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    /**
     * Activities in the order they were built; the last one receives permission answers, and
     * finishing ones are removed in the loop.
     */
    private final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();
    /**
     * Each entry is {action, x, y} in window pixels, added on the Swing event thread and drained
     * on the test thread.
     */
    private final ConcurrentLinkedQueue<int[]> touches = new ConcurrentLinkedQueue<int[]>();

    @Test
    public void launch() throws Exception {
        // An in-process server is started and set on ApiConfig only when ccreader.server is unset.
        if (System.getProperty("ccreader.server") == null) {
            ApiConfig.setServer(StandInServer.start(0).url());
        }
        Application app = RuntimeEnvironment.getApplication();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        boolean gui = System.getenv("DISPLAY") != null;
        double scale = Double.parseDouble(System.getProperty("launch.scale", "0.5"));
        // Defaults to 3600 s when a display is present and 5 s without one.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("launch.seconds", gui ? 3600 : 5);
        JLabel label = gui ? window() : null;
        long downTime = 0;
        // Rendered once before the loop, so a frame exists to save even if the loop never runs.
        BufferedImage screen = render(app);
        // With no window the loop ends only on time; with one it also ends once the frame is
        // disposed.
        while (System.currentTimeMillis() < end && (label == null || label.isDisplayable())) {
            for (int[] t; (t = touches.poll()) != null; ) {
                long now = SystemClock.uptimeMillis();
                // Every move and up event carries the time of the down event that began its
                // gesture.
                downTime = t[0] == MotionEvent.ACTION_DOWN ? now : downTime;
                // Dividing by scale maps window pixels back to screen pixels: at scale 0.5 a click
                // at (100, 200) becomes (200, 400).
                MotionEvent event = MotionEvent.obtain(downTime, now, t[0], (float) (t[1] / scale), (float) (t[2] / scale), 0);
                event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                ShadowUiAutomation.injectInputEvent(event);
            }
            // Lets 40 ms of posted and delayed work run, matching the sleep at the end of each
            // pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            // Polls until the queue is empty, so activities started while a new one is built are
            // opened in the same pass.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                start(next);
            }
            // Iterates over a copy because finished controllers are removed from the list during
            // the loop.
            for (ActivityController<?> controller : new ArrayList<ActivityController<?>>(activities)) {
                if (controller.get().isFinishing()) {
                    controller.pause().stop().destroy();
                    activities.remove(controller);
                }
            }
            screen = render(app);
            if (label != null) {
                // The frame is resized with pack to fit each new scaled image.
                label.setIcon(new ImageIcon(screen.getScaledInstance((int) (screen.getWidth() * scale),
                        (int) (screen.getHeight() * scale), Image.SCALE_SMOOTH)));
                ((JFrame) label.getTopLevelAncestor()).pack();
            }
            Thread.sleep(40);
        }
        // The file goes to build.dir, or target when that property is unset.
        ImageIO.write(screen, "png", new File(System.getProperty("build.dir", "target"), "screen.png"));
    }

    /** A window whose mouse presses, drags and releases become touches. */
    private JLabel window() {
        // Set before the JFrame is made, because AWT refuses to create windows while headless.
        System.setProperty("java.awt.headless", "false");
        JFrame frame = new JFrame("CCReader");
        JLabel label = new JLabel();
        MouseAdapter mouse = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { touch(MotionEvent.ACTION_DOWN, e); }
            @Override public void mouseDragged(MouseEvent e) { touch(MotionEvent.ACTION_MOVE, e); }
            @Override public void mouseReleased(MouseEvent e) { touch(MotionEvent.ACTION_UP, e); }
            private void touch(int action, MouseEvent e) { touches.add(new int[]{action, e.getX(), e.getY()}); }
        };
        label.addMouseListener(mouse);
        label.addMouseMotionListener(mouse);
        frame.add(label);
        // Closing the window disposes it, which makes the label undisplayable and ends the launch
        // loop.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setVisible(true);
        return label;
    }

    /** Shows the app's activity the intent names; a permission request gets its answer. */
    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws ClassNotFoundException {
        // A permission request is answered on the most recently built activity, so at least one
        // activity must exist.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            Activity activity = activities.get(activities.size() - 1).get();
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Any value other than "deny", including none, grants every requested permission.
            boolean grant = !"deny".equals(System.getProperty("launch.permissions"));
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (grant) {
                // Granting on the application as well makes later permission checks see the grant,
                // not only this callback.
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        } else if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(
                RuntimeEnvironment.getApplication().getPackageName())) {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start and resume and makes it visible.
            activities.add(Robolectric.buildActivity(type, intent).setup());
        } else {
            System.out.println("LaunchApp: not an activity of the app: " + intent);
        }
    }

    /** Draws every window (activities, dialogs, popups) at its place on the screen. */
    private static BufferedImage render(Application app) {
        // The display size comes from the qualifiers: 360x640 dp at xhdpi (2x) gives a 720x1280
        // pixel bitmap.
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Windows are drawn in the order listed, so later ones such as dialogs are drawn over
        // earlier ones.
        for (View root : WindowInspector.getGlobalWindowViews()) {
            // Skips hidden windows and those not yet laid out.
            if (root.isShown() && root.getWidth() > 0) {
                int[] at = new int[2];
                // Each root is moved to its place on screen before drawing, e.g. a dialog's offset
                // from the top-left corner.
                root.getLocationOnScreen(at);
                canvas.save();
                canvas.translate(at[0], at[1]);
                root.draw(canvas);
                canvas.restore();
            }
        }
        // The packed ARGB ints of an ARGB_8888 bitmap copy directly into a TYPE_INT_ARGB image.
        int[] pixels = new int[dm.widthPixels * dm.heightPixels];
        bitmap.getPixels(pixels, 0, dm.widthPixels, 0, 0, dm.widthPixels, dm.heightPixels);
        BufferedImage image = new BufferedImage(dm.widthPixels, dm.heightPixels, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, dm.widthPixels, dm.heightPixels, pixels, 0, dm.widthPixels);
        return image;
    }
}
