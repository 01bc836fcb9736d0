package com.fenviMex.dvr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;

import dvr.oneed.com.ait_wifi_lib.config.CameraRequest;
import recorder.Recorder;

/**
 * Starts the app: the recorder stand-in on the card folder and address given by the system
 * properties card and address (default 127.0.0.1), the gateway setting pointed at it, then the
 * launcher activity; prints what its first screen shows. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The recorder starts and the host is set before the activity is built, so the first
        // screen meets a running recorder at that address.
        Context app = RuntimeEnvironment.getApplication();
        String address = System.getProperty("address", "127.0.0.1");
        Recorder recorder = new Recorder(new File(System.getProperty("card", "card")), address, 80,
                new InetSocketAddress("127.0.0.1", 5600));
        new CameraRequest(app).setHost(address);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(activity.getWindow().getDecorView(), "");
        // Stopped only after the walk, so the recorder stays up through setup and printing.
        recorder.stop();
    }

    /**
     * Walks the view tree depth first, two spaces deeper per level. A view that is not VISIBLE is
     * skipped along with all its children, and empty texts are left out.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "[" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
