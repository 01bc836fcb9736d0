/*
 * Runs SurfaceDecoder through a whole play cycle against Robolectric's shadowed extractor and a
 * shadowed codec that passes data through unchanged. Callback events are collected in a list and
 * arrive through the main looper, so each wait loop both sleeps and idles that looper. The test
 * checks the reported duration, the pause after opening and the pause at the end of the file. It
 * also checks that a second resume, after the extractor field is replaced, decodes the whole file
 * again.
 */
package org.m4m.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SurfaceDecoderTest {

    @Test
    public void reportsTheDurationPlaysTheFileToItsEndAndPausesThenReplaysIt() throws Exception {
        // a 2 s clip of ten 1000-byte samples, and a decoder that passes them through
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        // KEY_DURATION is in microseconds: 2,000,000 µs is reported below as 2000 ms.
        format.setLong(MediaFormat.KEY_DURATION, 2000000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/clip.mp4"), format, new byte[10000]);
        // Atomic because the codec is fed from the decode thread while the test thread reads the
        // count.
        final AtomicInteger decodedBytes = new AtomicInteger();
        // Input and output buffers of 1000 bytes hold one sample each; process copies the input
        // unchanged and adds its size to the count.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1000, 1000,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        decodedBytes.addAndGet(in.remaining());
                        out.put(in);
                    }
                }));
        final List<String> events = new ArrayList<>();
        SurfaceDecoder decoder = new SurfaceDecoder(new Surface(new SurfaceTexture(0)));
        decoder.setCallback(new SurfaceDecoder.PlaybackCallback() {
            // positions are left out: the shadowed extractor gives every sample time 0
            public void onPositionChanged(boolean skip, long positionMs) {
            }

            public void onDurationKnown(long durationMs) {
                events.add("duration " + durationMs);
            }

            public void onResumed() {
                events.add("resumed");
            }

            public void onPaused() {
                events.add("paused");
            }
        });

        decoder.open("/sdcard/clip.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        // Opening alone reports the duration and then a pause; nothing plays until resume.
        assertEquals(Arrays.asList("duration 2000", "paused"), events);

        decoder.resume();
        // the decode thread posts its pause at the end of the file
        for (int i = 0; i < 1000 && events.size() < 4; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(decoder.isPlaying());
        assertTrue(events.contains("resumed"));
        // One pause comes from open and one from the end of the file.
        assertEquals(2, Collections.frequency(events, "paused"));
        // All ten samples, 10000 bytes, went through the codec.
        assertEquals(10000, decodedBytes.get());

        // replay from the start: the shadowed extractor does not seek, so a new one on the file
        // stands for the rewound one
        decoder.extractor = new MediaExtractor();
        decoder.extractor.setDataSource("/sdcard/clip.mp4");
        // Track 0 is the only track added above.
        decoder.extractor.selectTrack(0);
        decoder.resume();
        // Two more events, resumed and paused, bring the count to six.
        for (int i = 0; i < 1000 && events.size() < 6; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, Collections.frequency(events, "paused"));
        // Another 10000 bytes shows the file was decoded again from its start.
        assertEquals(20000, decodedBytes.get());
        decoder.stop();
    }
}
