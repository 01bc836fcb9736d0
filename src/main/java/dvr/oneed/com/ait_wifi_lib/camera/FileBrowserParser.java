/*
 * Turns the camera's XML file listing into FileBrowser entries. parse walks the stream with an
 * XmlPullParser and opens an entry at each file start tag. It fills the entry from the name,
 * format, size and time child elements and adds it to the list at the file end tag. The host from
 * a CameraRequest built in the constructor turns each camera path into full http URLs for the file
 * and for its thumbnail under /thumb.
 */
package dvr.oneed.com.ait_wifi_lib.camera;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.config.CameraRequest;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class FileBrowserParser implements FileBrowserApi {
    private static final String TAG = "FileBrowserImpl";
    /**
     * Supplies the camera host used in every URL this parser builds.
     */
    CameraRequest request;

    @Override
    public List parseStream(InputStream is) throws Exception {
        // Returns the same list as parse, typed as a raw List.
        return parse(is);
    }

    public FileBrowserParser(Context context) {
        request = new CameraRequest(context);
    }

    public ArrayList<FileBrowser> parse(InputStream is) throws Exception {
        // Entry being filled; it is null between file elements, so child tags are expected only
        // inside a file element.
        FileBrowser fileBrowser = null;
        ArrayList<FileBrowser> fileBrowsers = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "UTF-8");

        int type = parser.getEventType();
        // Kept across events so the END_TAG branch can build the thumbnail from the path trimmed
        // for the most recent name element.
        String filePath = null;
        while (type != XmlPullParser.END_DOCUMENT) {
            switch (type) {
                case XmlPullParser.START_DOCUMENT:
                    // The list is recreated at document start, replacing the empty one made above.
                    fileBrowsers = new ArrayList<>();
                    break;
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("file")) {
                        fileBrowser = new FileBrowser();
                    } else if (parser.getName().equals("name")) {

                        // Moves to the text event inside name, which getText then returns.
                        parser.next();

                        String[] filePaths = parser.getText().split("/");

                        if (filePaths.length > 0) {
                            // The last path segment is the name. Names containing FILE or EMER
                            // keep only their first 21 characters, so a 25-character name loses
                            // its last 4, and a shorter one throws.
                            String fileName = filePaths[filePaths.length - 1];

                            if (fileName.contains("FILE")) {
                                fileName = fileName.substring(0, 21);
                            } else if (fileName.contains("EMER")) {
                                fileName = fileName.substring(0, 21);
                            }
                            fileBrowser.setFileName(fileName);
                            Log.i(TAG, "parse: fileName---" + fileName);
                        }
                        filePath = parser.getText();
                        // Loop and event recordings are cut to a fixed path length
                        if (!TextUtils.isEmpty(filePath) && filePath.contains("Loop-record")) {
                            // A Loop-record path is cut to 37 characters and an Event path to 33
                            // ("/SD/Event/F/" and a 21-character name); a shorter path throws.
                            filePath = filePath.substring(0, 37);
                        } else if (!TextUtils.isEmpty(filePath) && filePath.contains("Event")) {
                            filePath = filePath.substring(0, 33);
                        }
                        Log.i(TAG, "parse: filePath---" + filePath);
                        fileBrowser.setFilePath("http://" + request.getHost() + filePath);

                    } else if (parser.getName().equals("format")) {
                        // FileFormat is an inner class, so it is created through the current
                        // entry. Each attribute is set only when present and non-empty, and
                        // non-numeric fps or time throws.
                        FileBrowser.FileFormat fileFormat = fileBrowser.new FileFormat();

                        if (!TextUtils.isEmpty(parser.getAttributeValue("", "size"))) {
                            fileFormat.setRatio(parser.getAttributeValue("", "size"));
                        }

                        if (!TextUtils.isEmpty(parser.getAttributeValue("", "fps"))) {
                            fileFormat.setfFps(Integer.parseInt(parser.getAttributeValue("", "fps")));
                        }

                        if (!TextUtils.isEmpty(parser.getAttributeValue("", "time"))) {
                            fileFormat.setfTime(Float.parseFloat(parser.getAttributeValue("", "time")));
                        }
                        fileBrowser.setmFileFormat(fileFormat);
                        // After the attributes, the element's text is read as the file type.
                        parser.next();
                        fileBrowser.setFileType(parser.getText());
                    } else if (parser.getName().equals("size")) {
                        parser.next();
                        // The size text must be a whole number; anything else throws
                        // NumberFormatException and ends the parse.
                        fileBrowser.setFileSize(Long.parseLong(parser.getText()));
                    } else if (parser.getName().equals("time")) {
                        parser.next();
                        fileBrowser.setCreateTime(parser.getText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("file")) {

                        String thumbnailName;
                        if (filePath.indexOf("SD/") < 0) {
                            thumbnailName = "http://" + request.getHost() + "/thumb" + filePath;
                        } else {
                            thumbnailName = "http://" + request.getHost() + "/thumb"
                                    + filePath.substring(filePath.lastIndexOf("SD") + 2);
                        }

                        Log.i(TAG, "parse:" + "缩略图" + "---" + thumbnailName);
                        fileBrowser.setThumbPath(thumbnailName);

                        fileBrowsers.add(fileBrowser);

                        // Cleared so the next file element starts a fresh entry.
                        fileBrowser = null;
                    }
                    break;
            }
            // The nested next calls above have already consumed each child's text, so the loop
            // continues from the event after it.
            type = parser.next();
        }
        return fileBrowsers;
    }

    @Override
    public String serialize(List<FileBrowser> fileBrowsers) throws Exception {
        return null;
    }

}
