/*
 * Runs one update by hand and records what a user would see. UpdateHost serves the APK's folder
 * and starts MyActivity with a caller's ApkInfo. If a dialog appears, it is drawn into a PNG and
 * its button is pressed once. The main looper is then run while button texts, toasts,
 * notifications and started intents are gathered into screen, which is printed at the end. Only
 * -Dapk is required; every other property has a default.
 */
package cc.sylerel.framework.updateplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The start, the host's part and no more: serves FILE's folder as the update server, starts MyActivity
 * with the ApkInfo that a caller would make, saves target/update-dialog.png, presses the dialog's
 * button once and prints what the screen showed.
 * mvn test -Dtest=UpdateExample -Dapk=FILE [-Dversion=2.0] [-Dmd5=..] [-Dtype=1] [-DupdateType=1] [-Dcontent=..]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateExample {

    /**
     * The lines to print, in the order they were first seen.
     */
    private final List<String> screen = new ArrayList<>();
    /**
     * The latest text logged for each kind, used to drop repeats.
     */
    private final Map<String, String> last = new HashMap<>();
    /**
     * How many toasts have been logged so far, so that each new toast is logged once.
     */
    private int toasts = 0;

    /** Adds what the screen shows of a kind where it differs from what it showed before. */
    private void show(String kind, Object text) {
        // Map.put returns the previous text, which is null the first time, so the first text of a
        // kind is always logged. A repeat of the same text, such as "下载中 5%" twice in a row, is
        // logged only once.
        if (!String.valueOf(text).equals(last.put(kind, String.valueOf(text)))) {
            screen.add(kind + ": " + text);
        }
    }

    @Test
    public void run() throws Exception {
        File apk = new File(Objects.requireNonNull(System.getProperty("apk"), "-Dapk=FILE names the APK to serve"));
        UpdateHost host = new UpdateHost();
        // By default the MD5 is the served file's own, so the check passes unless -Dmd5 gives
        // another value.
        ApkInfo apkInfo = new ApkInfo(host.serve(apk), System.getProperty("md5", Utils.encrytionToMD5(apk.getPath())),
                apk.length(), System.getProperty("version", "2.0"), System.getProperty("content", "游戏版本新特性"),
                Integer.getInteger("type", 1), Integer.getInteger("updateType", 1));
        ActivityController<MyActivity> controller = host.start(apkInfo);
        MyActivity activity = controller.get();
        // Null when no AlertDialog was shown, which is what happens when the activity declines to
        // prompt.
        CustomDialogView view = UpdateHost.dialogView();
        if (view == null) {
            show("no dialog", "the activity " + (activity.isFinishing() ? "finished" : "goes on"));
        } else {
            show("dialog", view.getTitleView().getText() + " | " + view.getContentView().getText() + " | "
                    + view.getSizeView().getText() + " | close icon " + (view.getCloseView().isShown() ? "shown" : "hidden"));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            View decor = dialog.getWindow().getDecorView();
            // The bitmap takes the size of the laid-out decor view, and drawing the decor into it
            // captures the whole dialog.
            Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/update-dialog.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            show("picture of the dialog", "target/update-dialog.png");

            DownloadProgressButton button = view.getDownloadButton();
            show("button", button.getText());
            // The watcher is attached before the click so that the first text after the press is
            // caught.
            List<String> texts = UpdateHost.textsOf(button);
            NotificationManager manager = host.app.getSystemService(NotificationManager.class);
            button.performClick();
            UpdateHost.runUntil(() -> {
                for (String text : new ArrayList<>(texts)) {
                    show("button", text);
                }
                texts.clear();
                // The count is moved up to the shadow's current total, so no toast is logged
                // twice.
                for (; toasts < ShadowToast.shownToastCount(); toasts++) {
                    show("toast", ShadowToast.getTextOfLatestToast());
                }
                List<String> shown = new ArrayList<>();
                for (Notification notification : shadowOf(manager).getAllNotifications()) {
                    CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
                    shown.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + (text == null ? "" : " / " + text));
                }
                // The whole list is logged as one entry, and only when it differs from the last
                // list.
                show("notifications", shown);
                // getNextStartedActivity removes each intent as it returns it, so every started
                // activity is logged once.
                for (Intent intent; (intent = shadowOf(host.app).getNextStartedActivity()) != null; ) {
                    show("started", intent.getAction() + " " + intent.getData() + " " + intent.getType());
                }
                // The button starts in STATE_FAIL, so this also ends the loop at once if the click
                // left the state unchanged.
                return activity.isFinishing() || button.getState() == MyActivity.STATE_FAIL;
            });
            show("at the end", activity.isFinishing() ? "the activity finished" : "the dialog stays");
        }
        // The activity is destroyed before the server stops.
        controller.destroy();
        host.stop();
        System.out.println("---- what the screen showed");
        for (String line : screen) {
            System.out.println(line);
        }
    }
}
