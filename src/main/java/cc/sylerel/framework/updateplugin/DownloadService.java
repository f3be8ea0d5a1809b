/*
 * Downloads an APK described by an ApkInfo into the external storage root, checks its MD5 and
 * opens the system installer. Clients bind and receive a SubDownloadService, an IDownload whose
 * methods forward to this service. setApkInfo must therefore come first, because startDownload and
 * checkTargetFileExists read the URL and digest from it. Each download runs through a MyAsyncTask
 * with a fresh NetworkManager. Its listener reports progress, pause, failure and completion as
 * Messages to MyActivity.mainHandler, when that is set, and as broadcasts to the
 * NotifyDownloadReceiver this service registers.
 */
package cc.sylerel.framework.updateplugin;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.Serializable;
import java.net.URLDecoder;

public class DownloadService extends Service implements Serializable{

    private ApkInfo mApkInfo;
    private NetworkManager mNetworkManager;
    private File mSavePathFile;
    /**
     * Sent as the notifyId extra on progress and pause broadcasts, and as preId on the completion
     * broadcast.
     */
    private int downloadId = 102;
    /**
     * Stays null below API 16, which turns off every broadcast in the listener and the unregister
     * in onDestroy.
     */
    private NotifyDownloadReceiver receiver = null;
    
    public DownloadService() {
        
    }

    /**
     * Each bind gets a new binder, but all of them forward to this one service and share its
     * state.
     */
    public IBinder onBind(Intent intent) {
        return new SubDownloadService();
    }
    
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	receiver = new NotifyDownloadReceiver();
            IntentFilter inf = new IntentFilter();
            inf.addAction(NotifyDownloadReceiver.ACTION_DOWNLOAD);
            inf.addAction(NotifyDownloadReceiver.ACTION_PAUSE);
            inf.addAction(NotifyDownloadReceiver.ACTION_COMPLETE);
            this.registerReceiver(receiver, inf);
        }
    }
    
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
    
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            this.unregisterReceiver(receiver);
        }
    }
    
    /**
     * Returns -1 before the first start and after a pause, since both leave no current manager.
     */
    public int getState() {
        return mNetworkManager != null ? mNetworkManager.getState() : -1;
    }
    
    public ApkInfo getApkInfo() {
        return mApkInfo;
    }
    
    public void setApkInfo(ApkInfo apkInfo) {
        mApkInfo = apkInfo;
    }
    
    /**
     * Keeps a path already set by an earlier start or by checkTargetFileExists; the new manager
     * itself is created in the task's onPrevious.
     */
    public void startDownload() {
        if (mSavePathFile == null) {
            mSavePathFile = new File(Environment.getExternalStorageDirectory(), getApkName(mApkInfo.getUrl()));
        }
        mNetworkManager = null;
        downloadFile();
    }
    
    /**
     * Marks the manager paused and drops the service's reference to it. The running task keeps its
     * own reference, so it still sees the new state, and getState now returns -1.
     */
    public void pauseDownload() {
        if (mNetworkManager != null) {
            mNetworkManager.setState(NetworkManager.STATE_PAUSE);
            mNetworkManager = null;
        }
    }
    
    /**
     * Same as a fresh start: the saved path is reused and a new NetworkManager is built.
     */
    public void restartDownload() {
        startDownload();
    }
    
    /**
     * Always recomputes the path from the URL. An existing file with a matching MD5 opens the
     * installer and returns true. A mismatch deletes the file and the dt.path file in the storage
     * root, then returns false, as does a missing file.
     */
    public boolean checkTargetFileExists() {
        mSavePathFile = new File(Environment.getExternalStorageDirectory(), getApkName(mApkInfo.getUrl()));
        if (mSavePathFile.exists()) {
            // md5校验
            if (checkMD5(mSavePathFile)) {
                // 安装
                installPackage(mSavePathFile);
                return true;
            } else {
                mSavePathFile.delete();
                File file = new File(Environment.getExternalStorageDirectory(), "dt.path");
                file.delete();
                return false;
            }
        }
        
        return false;
    }
    
    private void downloadFile() {
        System.out.println(mSavePathFile.getAbsolutePath());
        new MyAsyncTask() {
            // The task's own copy of the manager, so the worker keeps it even after pauseDownload
            // clears mNetworkManager. It is set in onPrevious, which therefore has to run before
            // onWorkThread.
            private NetworkManager networkManager;
            
            @Override
            public void onWorkThread() {
                networkManager.downloadFile();
            }
            
            @Override
            public void onPrevious() {
                networkManager = mNetworkManager = new NetworkManager(mApkInfo.getUrl(), mSavePathFile, mApkInfo.getApkSize());
                mNetworkManager.setState(NetworkManager.STATE_START);
                mNetworkManager.setOnDownloadListener(new NetworkManager.DownloadListener() {
                    
                    @Override
                    public void onDownloadListener(long size, long progress) {
                        System.out.println(progress + "....." + size);
                        // Computes the percent as a float, then truncates it for the message and
                        // the broadcast: 2,500,000 of 10,000,000 bytes gives 25, and 1 of 3 gives
                        // 33. A size of 0 makes the value NaN or infinity, which the int cast
                        // turns into 0 or Integer.MAX_VALUE.
                        float value = progress * 100.0F / size;
                        System.out.println(value);
                        Message msg = Message.obtain();
                        msg.what = MyActivity.STATE_DOWNLOAD;
                        msg.arg1 = (int) value;
                        if(MyActivity.mainHandler != null) {
                            MyActivity.mainHandler.sendMessage(msg);
                        }
                        if (receiver != null) {
                            Intent intent = new Intent(NotifyDownloadReceiver.ACTION_DOWNLOAD);
                            intent.putExtra("process", (int)value);
                            intent.putExtra("notifyId", downloadId);
                            DownloadService.this.sendBroadcast(intent);
                        }
                    }
                    
                    @Override
                    public void onFail(Throwable throwable) {
                        throwable.printStackTrace();
                        Message msg = Message.obtain();
                        msg.what = MyActivity.STATE_FAIL;
                        if(MyActivity.mainHandler != null) {
                            MyActivity.mainHandler.sendMessage(msg);
                        }
                        // Failure reuses the pause action, so the notification shows the same
                        // state as a pause.
                        if (receiver != null) {
                            Intent intent = new Intent(NotifyDownloadReceiver.ACTION_PAUSE);
                            intent.putExtra("notifyId", downloadId);
                            DownloadService.this.sendBroadcast(intent);
                        }
                    }
                    
                    @Override
                    public void onSuccess(File targetFiles) {
                        // Completion is broadcast before the MD5 check, so it goes out even if the
                        // file is then rejected.
                        if (receiver != null) {
                            Intent intent = new Intent(NotifyDownloadReceiver.ACTION_COMPLETE);
                            intent.putExtra("preId", downloadId);
                            // 下载完成后要显示的通知id
                            intent.putExtra("notifyId", 115);
                            DownloadService.this.sendBroadcast(intent);
                        }
                        // md5校验
                        boolean tip = true;
                        // Checks mSavePathFile rather than targetFiles; the result reaches the
                        // activity as a Boolean in msg.obj.
                        if (checkMD5(mSavePathFile)) {
                            showToast("下载成功");
                            // 安装
                            installPackage(mSavePathFile);
                        } else {
                            tip = false;
                            showToast("安装包指纹不一致。安装失败");
                            mSavePathFile.delete();
                            File file = new File(Environment.getExternalStorageDirectory(), "dt.path");
                            file.delete();
                        }
                        Message msg = Message.obtain();
                        msg.what = MyActivity.STATE_COMPLETE;
                        msg.obj = tip;
                        if(MyActivity.mainHandler != null) {
                            MyActivity.mainHandler.sendMessage(msg);
                        }
                    }
                    
                    @Override
                    public void onPause() {
                        Message msg = Message.obtain();
                        msg.what = MyActivity.STATE_PAUSE;
                        if(MyActivity.mainHandler != null) {
                            MyActivity.mainHandler.sendMessage(msg);
                        }
                        if (receiver != null) {
                            Intent intent = new Intent(NotifyDownloadReceiver.ACTION_PAUSE);
                            intent.putExtra("notifyId", downloadId);
                            DownloadService.this.sendBroadcast(intent);
                        }
                    }
                });
            }
            
            @Override
            public void onPost() {
                
            }
        }.execute();
    }

    /**
     * Takes the text after the last slash, URL-decodes it and keeps only the final path part. A
     * URL ending in /files/app%20v2.apk gives "app v2.apk", and a decoded name such as a/b.apk
     * gives b.apk. With no slash the whole string is used, and if decoding throws, the raw segment
     * is kept.
     */
    private String getApkName(String downloadUrl) {
        int index = downloadUrl.lastIndexOf("/");
        String apkName = downloadUrl.substring(index + 1);

        try {
            apkName = URLDecoder.decode(apkName, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        apkName = new File(apkName.replace('\\', '/')).getName();
        return apkName;
    }
    
    /**
     * Uses string equality, so the expected digest in ApkInfo must match the output of
     * Utils.encrytionToMD5 exactly, case included.
     */
    private boolean checkMD5(File file) {
        String currentMD5 = Utils.encrytionToMD5(file.getAbsolutePath());
        return mApkInfo.getMd5().equals(currentMD5);
    }
    
    private void installPackage(File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(Uri.fromFile(file), 
                "application/vnd.android.package-archive");
        // Needed because this starts an activity from a Service context, which has no task of its
        // own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    
    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * A local binder: a client in the same process casts the IBinder from onBind to IDownload and
     * calls straight into the service.
     */
    private class SubDownloadService extends Binder implements IDownload, Serializable {

        public SubDownloadService() {
            
        }

        @Override
        public void setApkInfo(ApkInfo apkInfo) {
            DownloadService.this.setApkInfo(apkInfo);
        }

        @Override
        public void startDownload() {
            DownloadService.this.startDownload();
        }

        @Override
        public void pauseDownload() {
            DownloadService.this.pauseDownload();
        }

        @Override
        public void restartDownload() {
            DownloadService.this.restartDownload();
        }

        @Override
        public boolean checkTargetFileExists() {
            return DownloadService.this.checkTargetFileExists();
        }

        @Override
        public ApkInfo getApkInfo() {
            return DownloadService.this.getApkInfo();
        }

        @Override
        public int getState() {
            return DownloadService.this.getState();
        }
    }
}
