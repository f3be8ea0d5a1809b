package cc.sylerel.framework.updateplugin;

import android.os.Handler;
import android.os.Looper;

/**
 * onPrevious on the calling thread, onWorkThread on a new thread, then onPost on the main thread.
 */
public abstract class MyAsyncTask {

    public abstract void onPrevious();

    public abstract void onWorkThread();

    public abstract void onPost();

    public void execute() {
        onPrevious();
        new Thread(new Runnable() {
            @Override
            public void run() {
                onWorkThread();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onPost();
                    }
                });
            }
        }).start();
    }
}
