package dvr.oneed.com.ait_wifi_lib;

import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import dvr.oneed.com.ait_wifi_lib.config.CameraRequest;
import recorder.Recorder;

/**
 * Test helper: the recorder stand-in on a random 127.x.y.z, port 80, over a card in a temp folder
 * holding the files below, with the app pointed at it (CameraRequest.setHost, the wifi_gateway preference). Its UDP notices
 * go to 127.0.0.1:5600.
 */
public class RecorderFixture {
    public static final String LOOP_OLD = "/SD/Normal/F/FILE161230-235959.MP4";
    public static final String LOOP_GPS = "/SD/Normal/F/FILE161230-235959.NMEA";
    public static final String LOOP_NEW = "/SD/Normal/F/FILE161231-080000.MP4";
    public static final String EVENT = "/SD/Event/F/EMER161231-090000.MP4";
    public static final String PHOTO = "/SD/Photo/F/IMG161230-120000.JPG";
    public static final String CLIP = "/SD/Share/F/SHARE161230-130000.MP4";

    public final File card;
    public final String host;
    public final Recorder recorder;

    private RecorderFixture(File card, String host, Recorder recorder) {
        this.card = card;
        this.host = host;
        this.recorder = recorder;
    }

    /** Starts a recorder whose card is dir/card (each file 20000 bytes). */
    public static RecorderFixture start(File dir) throws IOException {
        File card = new File(dir, "card");
        for (String path : new String[] {LOOP_OLD, LOOP_GPS, LOOP_NEW, EVENT, PHOTO, CLIP}) {
            File file = new File(card, path);
            file.getParentFile().mkdirs();
            byte[] data = new byte[20000];
            // Seeding with the path's hash gives each file the same content on every run, so a
            // downloaded copy can be compared byte for byte.
            new Random(path.hashCode()).nextBytes(data);
            Files.write(file.toPath(), data);
        }
        Random random = new Random();
        // Up to five addresses are tried; a BindException on the fifth (attempt 4) is rethrown.
        for (int attempt = 0; ; attempt++) {
            String host = "127." + (1 + random.nextInt(254)) + "." + random.nextInt(256) + "." + (1 + random.nextInt(254));
            try {
                Recorder recorder = new Recorder(card, host, 80, new InetSocketAddress("127.0.0.1", 5600));
                // The app is pointed at the host only after the recorder has bound it.
                new CameraRequest(RuntimeEnvironment.getApplication()).setHost(host);
                return new RecorderFixture(card, host, recorder);
            } catch (BindException e) {
                if (attempt == 4) {
                    throw e;
                }
            }
        }
    }

    /** The card file at a /SD/... path. */
    public File file(String cardPath) {
        return new File(card, cardPath);
    }

    /** The recorder's URL of a /SD/... path. */
    public String url(String cardPath) {
        return "http://" + host + cardPath;
    }

    public void stop() {
        recorder.stop();
    }

    /** Runs the main looper (where the HTTP callbacks land) until done holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier done) {
        // 2000 rounds of at least 5 ms each give the 10 s limit.
        for (int wait = 0; !done.getAsBoolean(); wait++) {
            Assert.assertTrue("timed out", wait < 2000);
            // Callbacks posted to the main thread run only when the looper is idled, so without
            // this the wait would always time out.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
