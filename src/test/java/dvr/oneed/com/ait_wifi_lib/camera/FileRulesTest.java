/*
 * Checks, with no server involved, how FileBrowserParser turns the recorder's XML file list into
 * FileBrowser entries whose URLs and thumbnail URLs are built from the wifi_gateway preference,
 * and how FileManager filters lists by suffix, maps a video path to its thumbnail path, and merges
 * remote and local lists grouped by date. The two helpers build one XML file element and a list of
 * FileBrowser entries under a /local/ path.
 */
package dvr.oneed.com.ait_wifi_lib.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.bean.ListItem;
import dvr.oneed.com.ait_wifi_lib.util.SharedPrefs;

/** The rules of the file-list parser and of FileManager's filters and merge. */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {

    private static String file(String name, String format) {
        // The format argument goes in raw so a test can give the format element attributes; size
        // and time are fixed at 7 and 2016-12-30 23:59:59.
        return "<file><name>" + name + "</name>" + format + "<size>7</size><time>2016-12-30 23:59:59</time></file>";
    }

    private static ArrayList<FileBrowser> browsers(String... names) {
        ArrayList<FileBrowser> browsers = new ArrayList<>();
        for (String name : names) {
            FileBrowser browser = new FileBrowser();
            browser.setFileName(name);
            browser.setFilePath("/local/" + name);
            // Every entry gets the same create time, so all of them fall under one date unless a
            // test changes it.
            browser.setCreateTime("2016-12-30 00:00:00");
            browsers.add(browser);
        }
        return browsers;
    }

    @Test
    public void parserCutsRecorderNamesAndPathsAndBuildsTheUrls() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The parser builds its URLs from this preference, so it is set before parsing.
        SharedPrefs.putString(context, "wifi_gateway", "127.0.0.3");
        // Three cases: a loop file with a .part suffix to drop, a nested Event path with one, and
        // a /DCIM JPG whose format element has attributes.
        String xml = "<list>"
                + file("/SD/Loop-record/FILE161230-235959.MP4.part", "<format>MP4</format>")
                + file("/SD/Event/F/EMER161231-090000.MP4.part", "<format>MP4</format>")
                + file("/DCIM/IMG161230-120000.JPG", "<format size=\"1920x1080\" fps=\"30\" time=\"1.5\">JPG</format>")
                + "</list>";
        ArrayList<FileBrowser> files = new FileBrowserParser(context)
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        assertEquals("FILE161230-235959.MP4", files.get(0).fileName);
        assertEquals("http://127.0.0.3/SD/Loop-record/FILE161230-235959.MP4", files.get(0).filePath);
        // For a /SD path the thumbnail URL replaces the leading /SD with /thumb.
        assertEquals("http://127.0.0.3/thumb/Loop-record/FILE161230-235959.MP4", files.get(0).getThumbPath());
        assertEquals("EMER161231-090000.MP4", files.get(1).fileName);
        assertEquals("http://127.0.0.3/SD/Event/F/EMER161231-090000.MP4", files.get(1).filePath);
        assertEquals("http://127.0.0.3/thumb/Event/F/EMER161231-090000.MP4", files.get(1).getThumbPath());
        assertEquals("http://127.0.0.3/DCIM/IMG161230-120000.JPG", files.get(2).filePath);
        // For a path outside /SD, /thumb is put in front of the whole path.
        assertEquals("http://127.0.0.3/thumb/DCIM/IMG161230-120000.JPG", files.get(2).getThumbPath());
        assertEquals("JPG", files.get(2).getFileType());
        // The size comes from the size element, even when the format element carries its own
        // attributes.
        assertEquals(7, files.get(2).getFileSize());
    }

    @Test
    public void filtersKeepTheirSuffixesAndTheRemoteCopyWinsTheMerge() {
        FileManager manager = FileManager.getInstance();
        // Per the asserts the suffix match is exact in case: videos keep .MP4, .avi and .mov but
        // not .AVI, photos keep .jpg and .PNG but not .Jpg.
        ArrayList<FileBrowser> videos = browsers("a.MP4", "b.jpg", "c.AVI", "d.avi", "e.Jpg", "f.PNG", "g.mov");
        // Separate list, because both filters edit the list they are given in place.
        ArrayList<FileBrowser> photos = new ArrayList<>(videos);
        manager.keepVideos(videos);
        manager.keepPhotos(photos);
        assertEquals(browsers("a.MP4", "d.avi", "g.mov"), videos);
        assertEquals(browsers("b.jpg", "f.PNG"), photos);
        assertEquals("/d/A.TMP", manager.thumbnailPath("/d/A.MP4"));
        // thumbnailPath maps an .MP4 suffix to .TMP; the lowercase .mp4 gets null.
        assertNull(manager.thumbnailPath("/d/a.mp4"));

        ArrayList<FileBrowser> remote = browsers("FILE161230-235959.MP4");
        remote.get(0).setFilePath("http://127.0.0.3/SD/Normal/F/FILE161230-235959.MP4");
        // Both lists hold FILE161230-235959.MP4; the second local file is moved to 2016-12-29 to
        // form its own group.
        ArrayList<FileBrowser> local = browsers("FILE161230-235959.MP4", "FILE161229-100000.MP4");
        local.get(1).setCreateTime("2016-12-29 10:00:00");
        ArrayList<ListItem> items = new ArrayList<>();
        manager.mergeAndGroupByDate(remote, local, items);
        // Four items: a 2016-12-30 header with the remote copy, then a 2016-12-29 header with the
        // local-only file.
        assertEquals(4, items.size());
        assertEquals(remote.get(0).filePath, ((FileBrowser) items.get(1)).filePath);
        assertEquals(local.get(1), items.get(3));
    }
}
