/*
 * Exercises TimelineItem and its RangeSelector under Robolectric. A clip's length comes from the
 * shadowed metadata retriever, and touches go straight to the selector's onTouchEvent. Selector
 * positions run from 0 to 100. The item turns a window of positions into microseconds of the clip
 * and reports it through its SegmentListener. TimeFormat is checked separately.
 */
package org.m4m.controls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.m4m.MediaFileInfo;
import org.m4m.android.AndroidMediaObjectFactory;
import org.m4m.android.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TimelineItemTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Points the item at a clip of the given length, as a screen does. */
    private void showClip(TimelineItem item, String path, String durationMs) {
        // The shadow must know the path before setMediaFileNamehttp is called, because the item
        // takes the length from it; the value is milliseconds written as text.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        MediaFileInfo source = new MediaFileInfo(new AndroidMediaObjectFactory(context));
        source.setFileName(path);
        item.setMediaFileNamehttp(path, source);
    }

    /** Lays the view out 1000 px wide, so one position of the selector is 10 px. */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 600);
    }

    private static void drag(View selector, float x) {
        // Down, move and up all land at the same x, so the selector ends up where the finger first
        // touched; y 10 lies inside the view.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int action : actions) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, 10, 0);
            selector.onTouchEvent(event);
            event.recycle();
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheClipAndReportsTheDraggedSegmentInMicroseconds() {
        TimelineItem item = new TimelineItem(context);
        item.setHandler(new Handler(Looper.getMainLooper()));
        final long[] reported = new long[2];
        item.setEventsListener(new TimelineItem.SegmentListener() {
            @Override
            public void onFromChanged(long value) {
                reported[0] = value;
            }

            @Override
            public void onToChanged(long value) {
                reported[1] = value;
            }
        });
        layOut(item);
        // 60000 ms is one minute, shown as 01:00.
        showClip(item, "/sdcard/clip.mp4", "60000");
        assertEquals("01:00", text(item, R.id.endTime));
        assertEquals("/sdcard/clip.mp4", item.getMediaFileName());

        // the 12 s window is 20 positions (200 px) wide and centres on the finger: x 500 puts it at 40
        drag(item.findViewById(R.id.segment), 500);
        // x 500 is position 50, so the 20-position window runs from 40 to 60; 40% and 60% of 60 s
        // are 24 s and 36 s, given in microseconds.
        assertEquals(24000000, item.getSegmentFrom());
        assertEquals(36000000, item.getSegmentTo());
        // The listener received the same two values that the getters return.
        assertArrayEquals(new long[] {24000000, 36000000}, reported);
        assertEquals("Start = 00:24", text(item, R.id.fromTime));
        // The End text keeps a trailing space.
        assertEquals("End = 00:36 ", text(item, R.id.toTime));
    }

    @Test
    public void anHttpsClipIsPlayedFromItsAddress() {
        TimelineItem item = new TimelineItem(context);
        showClip(item, "https://recorder.example/clip.mp4", "60000");
        // The VideoView with id thumbinail shows the clip; an https path is given to it unchanged
        // as its URI.
        VideoView video = item.findViewById(R.id.thumbinail);
        assertEquals("https://recorder.example/clip.mp4", shadowOf(video).getVideoURIString());
    }

    @Test
    public void progressUpdaterPutsThePlayMarkerInPercent() {
        TimelineItem item = new TimelineItem(context);
        item.setHandler(new Handler(Looper.getMainLooper()));
        // A 900 ms clip, so the window covers the whole clip.
        showClip(item, "/sdcard/short.mp4", "900");
        RangeSelector selector = item.findViewById(R.id.segment);

        // a clip shorter than a second, played from its start
        item.findViewById(R.id.play_target_video).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms of play from the start, the marker still reads 0.
        assertEquals(0, selector.playPosition);
        // paused, the marker goes to the window's end
        item.pausePlayback();
        // Runs the updater once by hand; the window covers the whole clip, so its end is 100.
        item.progressUpdater.run();
        assertEquals(100, selector.playPosition);
    }

    @Test
    public void windowIsNarrowedOnlyForClipsLongerThanMaxClipSeconds() {
        TimelineItem item = new TimelineItem(context);
        showClip(item, "/sdcard/long.mp4", "60000");
        // 60 s is narrowed to a 12 s window, 12,000,000 µs wide.
        assertEquals(12000000, item.getSegmentTo() - item.getSegmentFrom());
        showClip(item, "/sdcard/exact.mp4", "12000");
        // Exactly 12 s is not narrowed: the window ends at 12 s.
        assertEquals(12000000, item.getSegmentTo());
        showClip(item, "/sdcard/short.mp4", "8000");
        // 8 s keeps the whole clip, from 0 to 8,000,000 µs.
        assertEquals(0, item.getSegmentFrom());
        assertEquals(8000000, item.getSegmentTo());
    }

    @Test
    public void selectorKeepsTheWholeWindowBetweenZeroAndOneHundred() {
        RangeSelector selector = new RangeSelector(context);
        // The drags below show the window is 30 positions wide.
        selector.setMoveIconWidth(30);
        layOut(selector);

        drag(selector, 850);
        // x 850 is position 85; a 30-position window centred there runs from 70 to 100.
        assertEquals(70, selector.getStartPosition());
        assertEquals(100, selector.getEndPosition());
        // the end would pass 100: the window stays where it was
        drag(selector, 950);
        assertEquals(70, selector.getStartPosition());
        // back to the very start of the clip
        drag(selector, 150);
        // x 150 is position 15, which gives a window from 0 to 30.
        assertEquals(0, selector.getStartPosition());
        assertEquals(30, selector.getEndPosition());
        // left of the view: refused
        drag(selector, 0);
        assertEquals(0, selector.getStartPosition());
    }

    @Test
    public void timeFormatShowsHoursOnlyFromOneHour() {
        // Takes milliseconds and drops partial seconds: 59999 ms is 00:59, and 3725000 ms is 1 h 2
        // min 5 s.
        assertEquals("00:59", TimeFormat.format(59999));
        assertEquals("59:59", TimeFormat.format(3599000));
        assertEquals("01:02:05", TimeFormat.format(3725000));
        assertEquals("10:00:00", TimeFormat.format(36000000));
    }
}
