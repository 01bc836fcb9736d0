/*
 * Checks, under Robolectric, that FileTimeParser.parseFileTime reads the yyMMdd-HHmmss stamp after
 * a recorder name's prefix and returns it as yyyy-MM-dd HH:mm:ss, for each of the four prefixes
 * tried.
 */
package dvr.oneed.com.ait_wifi_lib.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileTimeParserTest {

    @Test
    public void recorderNamesGiveTheirTimeStamp() {
        assertEquals("2016-12-30 23:59:58", FileTimeParser.parseFileTime("IMG161230-235958.JPG"));
        assertEquals("2017-01-02 03:04:05", FileTimeParser.parseFileTime("SHARE170102-030405.MP4"));
        assertEquals("2018-11-20 08:15:00", FileTimeParser.parseFileTime("FILE181120-081500.MP4"));
        assertEquals("2018-11-20 08:15:01", FileTimeParser.parseFileTime("EMER181120-081501.MP4"));
        // A name without a stamp gives the fixed time 2016-12-30 00:00:00.
        assertEquals("2016-12-30 00:00:00", FileTimeParser.parseFileTime("clip.mp4"));
    }
}
