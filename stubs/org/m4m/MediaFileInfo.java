// Stand-in for the org.m4m media framework: a media file whose duration is read with MediaMetadataRetriever.
package org.m4m;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

import org.m4m.android.AndroidMediaObjectFactory;

public class MediaFileInfo {

    private final AndroidMediaObjectFactory factory;
    private String fileName;

    public MediaFileInfo(AndroidMediaObjectFactory factory) {
        this.factory = factory;
    }

    /**
     * A local path or an http address, as TimelineItem.setMediaFileNamehttp takes it.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Uri getUri() {
        return new Uri(fileName.contains("http:") ? fileName : "file://" + fileName);
    }

    public long getDurationInMicroSec() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (fileName.contains("http:"))
                retriever.setDataSource(fileName, new HashMap<String, String>());
            else
                retriever.setDataSource(fileName);
            // The retriever gives milliseconds.
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing is left open to report
            }
        }
    }
}
