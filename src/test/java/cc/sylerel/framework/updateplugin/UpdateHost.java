package cc.sylerel.framework.updateplugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part: the update server (Jetty on 127.0.0.1, answering Range with 206), and Android's
 * part in starting MyActivity, creating and binding DownloadService and running the main looper.
 */
class UpdateHost {

    final Application app = RuntimeEnvironment.getApplication();
    /** The Range header of each request that the update server got. */
    final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    private Server server;
    private int port;

    /** Serves the file's folder, on the port that it served before if it did; returns the file's URL. */
    String serve(File file) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ResourceHandler files = new ResourceHandler();
        files.setBaseResource(ResourceFactory.of(server).newResource(file.getParentFile().toPath()));
        server.setHandler(new Handler.Wrapper(files) {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                ranges.add(request.getHeaders().get(HttpHeader.RANGE));
                return super.handle(request, response, callback);
            }
        });
        server.start();
        port = connector.getLocalPort();
        return "http://127.0.0.1:" + port + "/" + file.getName();
    }

    void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts MyActivity as the game's SDK does, with DownloadService bound as Android binds it. */
    ActivityController<MyActivity> start(ApkInfo apkInfo) {
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                service.onBind(new Intent(app, DownloadService.class)));
        Intent intent = new Intent(app, MyActivity.class).putExtra("apkInfo", apkInfo);
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The dialog's view, as a person sees it. */
    static CustomDialogView dialogView() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : (CustomDialogView) shadowOf(dialog).getView();
    }

    /** Every text that the view shows from now on. */
    static List<String> textsOf(TextView view) {
        final List<String> texts = new ArrayList<>();
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        return texts;
    }

    /**
     * Runs the main looper a task at a time, as the download thread goes on, until done says so (two
     * minutes at most), then empties its queue.
     */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 120000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        looper.idle();
    }
}
