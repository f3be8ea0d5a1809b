/*
 * Shows a non-cancelable update dialog for the ApkInfo passed in the "apkInfo" extra, and drives
 * an IDownload obtained by starting and binding DownloadService. onCreate reads the extra, then
 * init does one of two things: it finishes at once (update type 0 or 3, or the installed
 * versionName equals the offered version), or it binds the service, registers a NetworkReceiver
 * and shows the dialog. Clicks on the progress button switch on its current state to start, pause
 * or resume the download. Status comes back as messages to the static MainHandler, which updates
 * the same button and close view. The isStart flag is shared by the click handler and MainHandler;
 * it marks a download the user wants running, so connectivity broadcasts can resume it.
 */
package cc.sylerel.framework.updateplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cc.sylerel.framework.util.dkmHttp;

import java.io.Serializable;
import java.lang.ref.WeakReference;

public class MyActivity extends Activity {

    /**
     * Static so onDestroy can unbind it; it is created in init only for the update types that go
     * on to the version check.
     */
    static MyServiceConnection sc;
    DownloadProgressButton downloadButton;
    /**
     * Reached statically by NetworkReceiver; set in init and cleared in onDestroy.
     */
    static MainHandler mainHandler;
    private ApkInfo mApkInfo;
    private ImageView mClose;
    /**
     * True while the user wants the download running, including while waiting for a network.
     * MainHandler resumes on a connectivity change only when it is set, and clears it when a pause
     * is reported.
     */
    private boolean isStart = false;
    /**
     * Counts failed completions for forced updates (update type 2). At 1, the first failure
     * retries automatically and moves it to 2; at 2, each later failure opens the website instead.
     */
    private int count = 1;
    /**
     * Registered only when the dialog is about to be shown, so onDestroy unregisters it only when
     * it is non-null.
     */
    private NetworkReceiver networkReceiver = null;


    /**
     * Set by MyServiceConnection once the service binds; while it is null, a click in the fail
     * state does nothing.
     */
    private IDownload iDownload;
    private AlertDialog mAlertDialog;

    /**
     * Button states and message codes shared by the click handler and MainHandler; STATE_NETWORK
     * is only a message code, sent by NetworkReceiver.
     */
    static final int STATE_FAIL = 0;
    static final int STATE_DOWNLOAD = 1;
    static final int STATE_PAUSE = 2;
    static final int STATE_COMPLETE = 3;
    static final int STATE_NETWORK = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init dereferences this value, so the activity must be launched with an "apkInfo"
        // serializable extra.
        mApkInfo = (ApkInfo) getIntent().getSerializableExtra("apkInfo");
        init();
    }

    private void showMsg(String msg) {
        Toast.makeText(MyActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static fields stops them from pointing at this destroyed activity's handler
        // and its inner-class connection; a relaunch creates new ones in init.
        mainHandler = null;
        if (sc != null) {
            unbindService(sc);
            sc = null;
        }
        if (networkReceiver != null)
            unregisterReceiver(networkReceiver);
    }

    private void init() {
        System.out.println(mApkInfo);
        // Update types 0 and 3 show nothing and close immediately; every other type binds the
        // download service before the version check.
        if (mApkInfo.getUpdateType() == 0 || mApkInfo.getUpdateType() == 3) {
            finish();
        } else {
            mainHandler = new MainHandler(this);
            sc = new MyServiceConnection();
            Intent intent = new Intent(MyActivity.this, DownloadService.class);
            // Started as well as bound, so the service is not tied only to this activity's binding
            // and can outlive the unbind in onDestroy.
            startService(intent);
            bindService(intent, sc, Service.BIND_AUTO_CREATE);

            // Only a differing installed version shows the dialog. A matching one finishes, with
            // the service still bound until onDestroy.
            if (!(equalsVersion(mApkInfo.getVersion()))) {
                networkReceiver = new NetworkReceiver();
                IntentFilter inf = new IntentFilter();
                inf.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                registerReceiver(networkReceiver, inf);


                showUpdateDialog();
            } else
                finish();
        }
    }

    /**
     * Compares the offered version string with this package's versionName. If the package lookup
     * fails, it shows a toast and still returns true, which makes init finish without a dialog.
     */
    public boolean equalsVersion(String version) {
        boolean state = true;
        PackageManager pm = this.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            if (!version.equals(packageInfo.versionName))
                state = false;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            showMsg("获取版本信息失败");
        }
        return state;
    }

    void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        CustomDialogView dialogView = new CustomDialogView(
                getApplicationContext(), this);
        TextView tv_content = dialogView.getContentView();
        TextView tv_size = dialogView.getSizeView();
        downloadButton = dialogView.getDownloadButton();
        mClose = dialogView.getCloseView();
        tv_content.setText(mApkInfo.getContent());
        // Appends to the label's existing text rather than replacing it: the formatted size
        // followed by " ( v2.1 )" for a version of 2.1.
        tv_size.setText(tv_size.getText()
                + Formatter.formatFileSize(MyActivity.this,
                mApkInfo.getApkSize()) + " ( v" + mApkInfo.getVersion()
                + " )");
        downloadButton.setShowBorder(false);
        // The dialog opens at progress 0 with the text "安装" (install); the button's state at this
        // point decides what the first click does.
        downloadButton.setCurrentText("安装");
        downloadButton.setMaxProgress(100);
        downloadButton.setMinProgress(0);
        downloadButton.setProgress(0);

        builder.setView(dialogView);
        // Back presses and outside touches do not dismiss the dialog.
        builder.setCancelable(false);
        mAlertDialog = builder.create();

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click acts on the button's current state: fail starts a download, download
                // pauses it, and pause resumes it or waits for a network.
                switch (downloadButton.getState()) {
                    case STATE_FAIL:

                        // Type 2 offers the update only as a link: the click opens the URL in a
                        // browser and never starts the service download.
                        if (mApkInfo.getType() == 2) {
                            openBrower(mApkInfo.getUrl());
                            return;
                        }

                        // Does nothing until the service has bound, or when checkTargetFileExists
                        // returns true.
                        if (iDownload == null || iDownload.checkTargetFileExists())
                            return;
                        downloadButton.setState(STATE_DOWNLOAD);

                        downloadButton.setCurrentText("正在建立连接");

                        downloadButton.setShowBorder(true);
                        mClose.setVisibility(View.INVISIBLE);
                        // Marks the download as wanted, so a later connectivity broadcast can
                        // resume it.
                        isStart = true;
                        iDownload.startDownload();
                        break;
                    case STATE_DOWNLOAD:
                        // Only the close view changes here. The button keeps its state until
                        // MainHandler receives the pause message, which is also where isStart is
                        // cleared.
                        mClose.setVisibility(View.VISIBLE);

                        iDownload.pauseDownload();
                        break;
                    case STATE_PAUSE:
                        // With no network, the button stays paused showing "等待连接中..." (waiting for
                        // connection) and isStart is set. The next connectivity broadcast then
                        // restarts the download in MainHandler instead of this click.
                        if (Utils.getNetWorkState(MyActivity.this) == Utils.NETWORK_CLOSE) {
                            downloadButton.setState(STATE_PAUSE);
                            downloadButton.setCurrentText("等待连接中...");
                            isStart = true;
                        } else {
                            downloadButton.setCurrentText("正在建立连接");
                            downloadButton.setState(STATE_DOWNLOAD);

                            mClose.setVisibility(View.INVISIBLE);
                            isStart = true;
                            iDownload.restartDownload();
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Type 2 just finishes. For other types, update type 2 sends the user to the home
                // screen and ends the process, while any other update type shows "取消更新" (update
                // cancelled), pauses a bound download and finishes.
                if (mApkInfo.getType() != 2) {
                    if (mApkInfo.getUpdateType() == 2) {
                        Intent home = new Intent(Intent.ACTION_MAIN);
                        home.addCategory(Intent.CATEGORY_HOME);
                        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(home);
                        // Ends the whole process right after launching the home screen, so finish
                        // is not reached on this path.
                        System.exit(0);
                        return;
                    } else {
                        showMsg("取消更新");
                        if (iDownload != null)
                            iDownload.pauseDownload();
                    }
                }
                finish();
            }
        });

        SystemClock.sleep(10);
        mAlertDialog.show();
    }

    private void openBrower(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        startActivity(intent);
    }


    /**
     * Hands the ApkInfo to the binder as soon as binding completes. The binder is cast to
     * IDownload, so the service has to return an object of that type.
     */
    private class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder iBinder) {
            iDownload = (IDownload) iBinder;
            iDownload.setApkInfo(mApkInfo);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    }

    /**
     * Runs on the main looper and reaches the activity through a weak reference, so a pending
     * message does not keep the activity alive. msg.what uses the activity's STATE_ codes.
     */
    static class MainHandler extends Handler implements Serializable {
        WeakReference<MyActivity> wr;

        public MainHandler(MyActivity activity) {
            super(Looper.getMainLooper());
            wr = new WeakReference<MyActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MyActivity activity = wr.get();
            switch (msg.what) {
                case STATE_FAIL:

                    // A failure changes the UI only when the device is offline. The button becomes
                    // paused with the waiting text and the close view returns, while isStart is
                    // left as it was so a reconnect can resume. Failures that occur with a network
                    // present are ignored here.
                    if (Utils.getNetWorkState(activity) == Utils.NETWORK_CLOSE) {
                        activity.downloadButton.setState(STATE_PAUSE);
                        activity.downloadButton.setCurrentText("等待连接中...");
                        activity.showMsg("已断开网络");
                        if (activity.mClose != null)
                            activity.mClose.setVisibility(View.VISIBLE);
                    }


                    break;
                case STATE_DOWNLOAD:
                    if (activity.downloadButton != null) {
                        activity.downloadButton.setState(STATE_DOWNLOAD);
                        // msg.arg1 carries the progress shown on the button, whose range was set
                        // to 0..100 in showUpdateDialog.
                        activity.downloadButton.setProgressText("下载中", msg.arg1);
                    }
                    break;
                case STATE_PAUSE:
                    // Ignored unless isStart is set. Clearing it stops the STATE_NETWORK case from
                    // resuming a download the user paused.
                    if (activity.downloadButton != null && activity.isStart) {
                        activity.downloadButton.setState(STATE_PAUSE);
                        activity.downloadButton.setCurrentText("暂停");
                        activity.isStart = false;
                    }
                    break;
                case STATE_COMPLETE:
                    // msg.obj must be a Boolean telling whether the download succeeded; the cast
                    // unboxes it.
                    boolean isSuccess = (boolean) msg.obj;

                    // Failures of forced updates retry once and then point to the website;
                    // failures of other update types fall through to the close path below.
                    // Example: with count 1, the first failure restarts the download and count
                    // becomes 2. On the second failure, with count at 2, the browser opens and the
                    // button shows "重新下载" (download again) in the fail state, so a click starts
                    // over.
                    if (!isSuccess) {
                        if (activity.mApkInfo.getUpdateType() == 2) {
                            if (activity.count == 1) {
                                activity.showMsg("正在为您重新下载。");
                                activity.downloadButton.setCurrentText("准备重新下载中...");
                                activity.downloadButton.setMaxProgress(100);
                                activity.downloadButton.setMinProgress(0);
                                activity.downloadButton.setProgress(0.0f);
                                activity.downloadButton.setState(STATE_DOWNLOAD);

                                activity.isStart = true;
                                activity.mClose.setVisibility(View.INVISIBLE);
                                activity.iDownload.startDownload();

                                activity.count = activity.count + 1;
                            } else {

                                if (activity.count == 2) {
                                    // Gets the website address from dkmHttp.SdkOpenUrl and opens
                                    // it. Count stays at 2, so every later failure opens it again.
                                    String url = dkmHttp.SdkOpenUrl("", "", "website");
                                    activity.openBrower(url);
                                } else {
                                    activity.count = activity.count + 1;
                                }

                                activity.downloadButton.setCurrentText("重新下载");
                                activity.downloadButton.setMaxProgress(100);
                                activity.downloadButton.setMinProgress(0);
                                activity.downloadButton.setProgress(0.0f);
                                activity.downloadButton.setState(STATE_FAIL);

                                activity.downloadButton.setShowBorder(true);
                                activity.mClose.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                    }

                    // A successful forced update keeps the dialog up, with the button back in the
                    // fail state labelled "安装". Any other outcome reaching here cancels the dialog
                    // and finishes.
                    if (activity.mApkInfo.getUpdateType() == 2 && activity.mAlertDialog != null) {
                        activity.downloadButton.setCurrentText("安装");
                        activity.downloadButton.setMaxProgress(100);
                        activity.downloadButton.setMinProgress(0);
                        activity.downloadButton.setProgress(0.0f);
                        activity.downloadButton.setState(STATE_FAIL);

                        activity.downloadButton.setShowBorder(false);
                        activity.mClose.setVisibility(View.VISIBLE);
                    } else {
                        if (activity.mAlertDialog != null)
                            activity.mAlertDialog.cancel();
                        activity.finish();
                    }
                    break;
                case STATE_NETWORK:
                    // Connectivity changes matter only for a download the user has started, and
                    // only once the service is bound.
                    if (activity.isStart && activity.iDownload != null) {

                        int netState = Utils.getNetWorkState(activity);
                        if (netState == Utils.NETWORK_CLOSE) {
                            // Offline: nothing is restarted and isStart stays set, so the next
                            // broadcast tries again.
                            activity.isStart = true;
                        } else {

                            if (netState == Utils.NETWORK_DATA) {
                                activity.showMsg("正在使用数据网络下载。");
                            }

                            // Any connected network, including mobile data after the toast,
                            // restarts the download through the service.
                            activity.iDownload.restartDownload();
                            activity.isStart = true;

                            if (activity.mClose != null)
                                activity.mClose.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
            }
        }
    }
}
