/*
 * Downloads one file over HTTP into a file preallocated to the expected size, resuming from a byte
 * position saved in dt.path on external storage. downloadFile blocks on the caller's thread. It
 * requests a Range from the saved position to the last byte, writes each chunk at its offset,
 * rewrites the position file after each chunk and sleeps 15 ms between chunks. Another thread
 * pauses it through setState(STATE_PAUSE), which the loop checks after each chunk. Results reach
 * the DownloadListener through runInMainThread, and these STATE_ codes are numbered differently
 * from MyActivity's.
 */
package cc.sylerel.framework.updateplugin;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

class NetworkManager implements Serializable {

    public static final int STATE_START = 0;
    public static final int STATE_PAUSE = 1;
    public static final int STATE_COMPLETE = 2;
    public static final int STATE_DOWNLOAD = 3;
    public static final int STATE_FAIL = 4;

    private String mFileUrl;
    private File mSaveFilePath;
    private long mApkSize;
    private int mStart;
    private int mEnd;
    private int lastPos;
    /**
     * Volatile so that a change made from another thread is seen by the loop on its next chunk.
     */
    private volatile int mState;
    private DownloadListener listener;

    public NetworkManager(String fileUrl, File saveFilePath, long apkSize) {
        this.mFileUrl = fileUrl;
        this.mSaveFilePath = saveFilePath;
        this.mApkSize = apkSize;
        mState = STATE_START;
    }

    public void downloadFile() {
        RandomAccessFile raf = null;
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            // A size of 0 fails at once through onFail, before any connection is opened.
            if (mApkSize == 0) {
                throw new Exception("获取文件长度失败");
            }

            URL url = new URL(mFileUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5 * 1000);
            // Last byte index for the inclusive Range header; for example, a 10,000,000-byte file
            // gives 9,999,999. It must be set before readResumePosition, which bounds the saved
            // position by it.
            mEnd = (int) (mApkSize - 1);

            mStart = 0;
            // The resume position of an interrupted download is kept in this file
            File tempFile = new File(Environment.getExternalStorageDirectory(),
                    "dt.path");
            // Resumes only when the position file is non-empty and the target already has the full
            // preallocated length; otherwise it starts at 0. Example: dt.path holding 5120000 for
            // that file requests bytes=5120000-9999999.
            if (tempFile.exists() && tempFile.length() > 0
                    && mSaveFilePath.exists() && mSaveFilePath.length() == mApkSize) {
                mStart = readResumePosition(tempFile);
            }
            System.out.println(mStart);

            conn.setRequestProperty("Range", "bytes=" + mStart + "-" + mEnd);

            int code = conn.getResponseCode();

            // Only 206 Partial Content is accepted, even when starting at 0; a plain 200 or any
            // other code is reported as a failure.
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                raf = new RandomAccessFile(mSaveFilePath, "rwd");
                // Preallocating to the full size is what lets the resume check compare the
                // target's length with mApkSize.
                raf.setLength(mApkSize);
                raf.seek(mStart);
                byte[] buffer = new byte[1024 * 5];
                int len = 0;
                int total = 0;
                is = conn.getInputStream();
                while ((len = is.read(buffer)) != -1) {
                    raf.write(buffer, 0, len);
                    total += len;
                    // Absolute offset reached. Starting at 5120000 and reading one full 5120-byte
                    // chunk gives 5125120, which is written to dt.path from its start and reported
                    // as loaded.
                    lastPos = mStart + total;
                    RandomAccessFile rf = new RandomAccessFile(tempFile, "rwd");
                    try {
                        rf.write((lastPos + "").getBytes());
                    } finally {
                        rf.close();
                    }
                    if (listener != null) {
                        runInMainThread(STATE_DOWNLOAD, (int) mApkSize, lastPos);
                    }
                    // A pause is honoured only between chunks, after the current position has been
                    // saved, so the next call resumes from there.
                    if (mState == STATE_PAUSE) {
                        if (listener != null) {
                            runInMainThread(STATE_PAUSE);
                        }
                        break;
                    }

                    // Caps throughput at one 5120-byte chunk per 15 ms, roughly 341,000 bytes per
                    // second.
                    SystemClock.sleep(15);
                }
                // Reaching the end of the stream without a pause counts as complete, and the
                // position file is deleted so the next download starts at 0. After an exception,
                // the file is kept for resuming.
                if (mState != STATE_PAUSE) {
                    mState = STATE_COMPLETE;
                    tempFile.delete();
                    if (listener != null) {
                        runInMainThread(STATE_COMPLETE, mSaveFilePath);
                    }
                }
            } else {
                throw new Exception("下载失败，响应码：" + code);
            }
        } catch (Exception e) {
            if (listener != null) {
                runInMainThread(STATE_FAIL, e);
            }
        } finally {
            Utils.closeStream(raf, is);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reads the first line as a decimal number; a missing line, a non-number, a negative value or
     * one past mEnd all give 0.
     */
    private int readResumePosition(File tempFile) throws java.io.IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(tempFile)));
        try {
            String line = br.readLine();
            int pos = line == null ? 0 : Integer.parseInt(line.trim());
            return (pos < 0 || pos > mEnd) ? 0 : pos;
        } catch (NumberFormatException e) {
            return 0;
        } finally {
            br.close();
        }
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    public static interface DownloadListener {

        void onDownloadListener(long total, long loaded);

        void onPause();

        void onSuccess(File file);

        void onFail(Throwable e);
    }

    public void setOnDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Posts with no delay to the main looper, so every listener callback runs on the main thread.
     * Depending on mark, obj holds the total and loaded ints, the file, or the exception.
     */
    private void runInMainThread(final int mark, final Object... obj) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (mark) {
                    case STATE_FAIL:
                        listener.onFail((Throwable) obj[0]);
                        break;
                    case STATE_DOWNLOAD:
                        listener.onDownloadListener((int) obj[0], (int) obj[1]);
                        break;
                    case STATE_PAUSE:
                        listener.onPause();
                        break;
                    case STATE_COMPLETE:
                        listener.onSuccess((File) obj[0]);
                        break;
                }

            }
        }, 0);
    }
}
