/*
 * Tests the update plug-in end to end under Robolectric against a local Jetty server. Each test
 * starts MyActivity through UpdateHost with an ApkInfo for a random game.apk, then drives the
 * dialog and the main looper. It checks the dialog's texts, toasts, notifications, started
 * intents, the files in external storage and the Range headers the server received. The APK and
 * its MD5 are made once and kept in static fields. The APK is served afresh before each test, and
 * after each test every started activity is destroyed and the server stopped.
 */
package cc.sylerel.framework.updateplugin;

import static cc.sylerel.framework.updateplugin.UpdateHost.dialogView;
import static cc.sylerel.framework.updateplugin.UpdateHost.runUntil;
import static cc.sylerel.framework.updateplugin.UpdateHost.textsOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;

import cc.sylerel.framework.util.dkmHttp;
import com.dkm.sdk.thirdpartylogin.wxapi.BaseWXLoginEntryActivity;
import com.elrotro.xjdjb.b.dkm.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** One test for each thing that the plug-in does, through MyActivity started with the apkInfo extra. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {

    /**
     * A class rule, so the folder and game.apk last across all tests, as the static fields expect.
     */
    @ClassRule
    public static TemporaryFolder served = new TemporaryFolder();
    private static File apk;
    private static byte[] bytes;
    private static String md5;

    /**
     * A new host for each test instance, so each test starts with its port at 0 and an empty list
     * of ranges.
     */
    private final UpdateHost host = new UpdateHost();
    private final List<ActivityController<MyActivity>> started = new ArrayList<>();
    /**
     * Set for each test by serve. aServerErrorFailsTheDownload rewrites it before starting.
     */
    private String url;

    @Before
    public void serve() throws Exception {
        // Only while apk is still null, so the file is written and hashed once, not before every
        // test.
        if (apk == null) {
            // 16 MiB, which is 16,777,216 bytes, so the last Range byte in the tests is 16777215.
            bytes = new byte[16 * 1024 * 1024];
            // The fixed seed makes the same bytes on every run.
            new Random(7).nextBytes(bytes);
            apk = served.newFile("game.apk");
            Files.write(apk.toPath(), bytes);
            md5 = Utils.encrytionToMD5(apk.getPath());
        }
        url = host.serve(apk);
    }

    @After
    public void close() throws Exception {
        for (ActivityController<MyActivity> controller : started) {
            controller.destroy();
        }
        host.stop();
    }

    /**
     * Builds the ApkInfo from the current url and the real size, with "新功能" as the content. It
     * records the controller so that close destroys it.
     */
    private MyActivity start(int type, int updateType, String version, String apkMd5) {
        ActivityController<MyActivity> controller = host.start(
                new ApkInfo(url, apkMd5, bytes.length, version, "新功能", type, updateType));
        started.add(controller);
        return controller.get();
    }

    /**
     * game.apk and dt.path, the files these tests inspect, sit at the root of external storage.
     */
    private static File external(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    /** The download is pressed right after it began: it takes about half a second. */
    private static void awaitTheFirstChunk() {
        // This loop busy-waits without running the looper, for at most ten seconds, until dt.path
        // exists.
        long end = System.currentTimeMillis() + 10000;
        while (!external("dt.path").exists()) {
            assertTrue("no download", System.currentTimeMillis() < end);
        }
    }

    /**
     * Returns null when no notification with that id is posted. A posted notification without the
     * extra gives the string "null".
     */
    private String notificationText(int id, String key) {
        Notification notification = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(id);
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(key));
    }

    private void assertInstalled() throws Exception {
        // Each call takes the next started intent off the queue, so a second call checks a second
        // install.
        Intent install = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(external("game.apk")), install.getData());
        // The installed file must match the served bytes exactly.
        assertArrayEquals(bytes, Files.readAllBytes(external("game.apk").toPath()));
    }

    @Test
    public void updatePromptShowsTheDialogAndBindsTheService() {
        start(1, 1, "2.0", md5);
        // The service is expected to be started, and bound exactly once.
        assertEquals(DownloadService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
        CustomDialogView view = dialogView();
        assertEquals("是否升级到最新的版本？", view.getTitleView().getText().toString());
        assertEquals("新功能", view.getContentView().getText().toString());
        assertEquals("更新大小为：" + Formatter.formatFileSize(host.app, bytes.length) + " ( v2.0 )",
                view.getSizeView().getText().toString());
        assertEquals("安装", view.getDownloadButton().getText().toString());
        assertEquals(View.VISIBLE, view.getCloseView().getVisibility());
        assertNotNull(view.getCloseView().getDrawable());
    }

    @Test
    public void noPromptForUpdateTypes0And3NorForTheInstalledVersion() {
        // Update types 0 and 3, and version 1.0, are each expected to finish the activity without
        // showing a dialog.
        assertTrue(start(1, 0, "2.0", md5).isFinishing());
        assertTrue(start(1, 3, "2.0", md5).isFinishing());
        assertTrue(start(1, 1, "1.0", md5).isFinishing());
        assertNull(dialogView());
    }

    @Test
    public void installDownloadsVerifiesAndInstalls() throws Exception {
        MyActivity activity = start(1, 1, "2.0", md5);
        DownloadProgressButton button = dialogView().getDownloadButton();
        List<String> texts = textsOf(button);
        final List<String> notified = new ArrayList<>();
        button.performClick();
        // This text appears during performClick itself, before the looper has run.
        assertEquals("正在建立连接", texts.get(0));
        runUntil(() -> {
            // Notification 102 is sampled on every turn, because its progress text exists only
            // while the download runs and is gone by the end.
            notified.add(notificationText(102, Notification.EXTRA_TITLE) + " " + notificationText(102, Notification.EXTRA_TEXT));
            return activity.isFinishing();
        });
        assertTrue(texts.get(1).matches("下载中 \\d+%"));
        assertTrue(notified.toString(), notified.stream().anyMatch(n -> n.matches("正在下载更新包 下载进度：\\d+%")));
        assertTrue(ShadowToast.showedToast("下载成功"));
        assertNull(notificationText(102, Notification.EXTRA_TITLE));
        assertEquals("下载完成", notificationText(115, Notification.EXTRA_TITLE));
        assertInstalled();
        assertFalse(dialogView().isShown());
    }

    @Test
    public void aServerErrorFailsTheDownload() throws Exception {
        // No missing.apk exists in the served folder, so the server answers with an error. The
        // test waits for the pause broadcast and then expects a single request, with no retry.
        url = url.replace("game.apk", "missing.apk");
        start(1, 1, "2.0", md5);
        dialogView().getDownloadButton().performClick();
        runUntil(() -> shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(intent -> NotifyDownloadReceiver.ACTION_PAUSE.equals(intent.getAction())));
        assertEquals(1, host.ranges.size());
    }

    @Test
    public void aFileAlreadyThereIsCheckedBeforeAForcedUpdateDownloads() throws Exception {
        byte[] wrong = bytes.clone();
        // The file has the right length but one wrong byte, and dt.path claims that 1000 bytes are
        // saved.
        wrong[0]++;
        Files.write(external("game.apk").toPath(), wrong);
        Files.write(external("dt.path").toPath(), "1000".getBytes());
        start(1, 2, "2.0", md5);
        DownloadProgressButton button = dialogView().getDownloadButton();
        button.performClick();
        runUntil(() -> button.getText().toString().equals("安装"));
        // The download must start from byte 0, not from the saved 1000: bytes=0-16777215.
        assertEquals("bytes=0-" + (bytes.length - 1), host.ranges.get(0));
        assertInstalled();
        assertEquals(MyActivity.STATE_FAIL, button.getState());

        // A second press on "安装" must install again without any new request, so the list of ranges
        // still holds one entry.
        button.performClick();
        assertInstalled();
        assertEquals(1, host.ranges.size());
    }

    @Test
    public void aSavedPositionIsResumedOnlyWhereItFitsTheFile() throws Exception {
        // Three saved positions: 1000, an unparsable "x" and the full length. Each of the three
        // downloads is expected to ask for the whole file from byte 0.
        for (String saved : new String[]{"1000", "x", String.valueOf(bytes.length)}) {
            Files.write(external("dt.path").toPath(), saved.getBytes());
            new NetworkManager(url, external("game.apk"), bytes.length).downloadFile();
        }
        assertEquals(Collections.nCopies(3, "bytes=0-" + (bytes.length - 1)), host.ranges);
    }

    @Test
    public void pauseAndResume() throws Exception {
        MyActivity activity = start(1, 1, "2.0", md5);
        CustomDialogView view = dialogView();
        DownloadProgressButton button = view.getDownloadButton();
        button.performClick();
        // The close icon is hidden while downloading and shown again once the download is paused.
        assertEquals(View.INVISIBLE, view.getCloseView().getVisibility());
        awaitTheFirstChunk();
        button.performClick();
        assertEquals(View.VISIBLE, view.getCloseView().getVisibility());
        runUntil(() -> button.getText().toString().equals("暂停"));
        assertNull(notificationText(102, Notification.EXTRA_TITLE));
        // dt.path holds the saved position as decimal text, which is used to predict the Range
        // header of the resumed request.
        String saved = new String(Files.readAllBytes(external("dt.path").toPath()));

        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the press shows the waiting text at once instead of resuming.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        button.performClick();
        assertEquals("等待连接中...", button.getText().toString());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        button.performClick();
        runUntil(activity::isFinishing);
        // Entry 1 is the resumed request, which must start at the saved position.
        assertEquals("bytes=" + saved + "-" + (bytes.length - 1), host.ranges.get(1));
        assertInstalled();
    }

    @Test
    public void aNetworkChangeRestartsTheDownload() throws Exception {
        MyActivity activity = start(1, 1, "2.0", md5);
        DownloadProgressButton button = dialogView().getDownloadButton();
        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The server is down and the network is gone before the press, so the expected results are
        // the disconnect toast and the waiting text.
        host.stop();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        button.performClick();
        runUntil(() -> button.getText().toString().equals("等待连接中..."));
        assertEquals("已断开网络", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, dialogView().getCloseView().getVisibility());

        // serve reuses the port it got before, so the url already in the ApkInfo still reaches the
        // file.
        host.serve(apk);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The connectivity broadcast alone, with no press, is expected to restart the download,
        // show the data-network toast and install.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runUntil(activity::isFinishing);
        assertTrue(ShadowToast.showedToast("正在使用数据网络下载。"));
        assertInstalled();
    }

    @Test
    public void aFailedCheckDeletesTheFileAndClosesTheUpdate() throws Exception {
        // An MD5 that the file cannot match makes the check fail. The expected results are the
        // failure toast, both files deleted, the activity finished and no install intent.
        MyActivity activity = start(1, 1, "2.0", "0123456789abcdef0123456789abcdef");
        dialogView().getDownloadButton().performClick();
        runUntil(activity::isFinishing);
        assertEquals("安装包指纹不一致。安装失败", ShadowToast.getTextOfLatestToast());
        assertFalse(external("game.apk").exists());
        assertFalse(external("dt.path").exists());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void aFailedCheckOfAForcedUpdateDownloadsOnceMoreThenOpensTheSite() throws Exception {
        // Forced update with a wrong MD5: two requests are expected, the re-download toast, a
        // start of the site's "website" page, and the button back in STATE_FAIL with the text
        // "重新下载".
        start(1, 2, "2.0", "0123456789abcdef0123456789abcdef");
        DownloadProgressButton button = dialogView().getDownloadButton();
        button.performClick();
        runUntil(() -> button.getText().toString().equals("重新下载"));
        assertTrue(ShadowToast.showedToast("正在为您重新下载。"));
        assertEquals(2, host.ranges.size());
        assertEquals(Uri.parse(dkmHttp.SdkOpenUrl("", "", "website")), shadowOf(host.app).getNextStartedActivity().getData());
        assertEquals(MyActivity.STATE_FAIL, button.getState());
    }

    @Test
    public void typeTwoDownloadsInTheBrowser() {
        // Type 2 is expected to hand the url to a VIEW intent and never request it from the
        // server.
        start(2, 1, "2.0", md5);
        dialogView().getDownloadButton().performClick();
        Intent browser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(url), browser.getData());
        assertTrue(host.ranges.isEmpty());
    }

    @Test
    public void closeCancelsTheUpdate() throws Exception {
        MyActivity activity = start(1, 1, "2.0", md5);
        CustomDialogView view = dialogView();
        view.getDownloadButton().performClick();
        awaitTheFirstChunk();
        // Closing during a download shows the cancel toast and finishes the activity. The download
        // thread still runs until the button reads "暂停", leaving a partial game.apk and dt.path,
        // and nothing is installed.
        view.getCloseView().performClick();
        assertEquals("取消更新", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        runUntil(() -> view.getDownloadButton().getText().toString().equals("暂停"));
        assertTrue(external("game.apk").length() > 0 && external("dt.path").exists());
        assertNull(shadowOf(host.app).getNextStartedActivity());

        // Closing also finishes the activity for type 2 with update type 2.
        MyActivity typeTwo = start(2, 2, "2.0", md5);
        dialogView().getCloseView().performClick();
        assertTrue(typeTwo.isFinishing());
    }

    @Test
    public void weChatOpensTheExportedEntryOfTheAppPackage() throws Exception {
        // The entry is looked up in the manifest by component name. It must be exported, and it
        // must start as a BaseWXLoginEntryActivity.
        Intent intent = new Intent().setClassName("com.elrotro.xjdjb.b.dkm", "com.elrotro.xjdjb.b.dkm.wxapi.WXEntryActivity");
        ActivityInfo entry = host.app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        assertTrue(entry.exported);
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get() instanceof BaseWXLoginEntryActivity);
    }
}
