package dvr.oneed.com.ait_wifi_lib.bean;

import java.io.Serializable;

/**
 * A file on the recorder or on the phone. Two entries are the same file when their names match,
 * so a remote entry and its downloaded copy merge; lists sort newest first.
 */
public class FileBrowser extends ListItem implements Comparable<FileBrowser> {
    /**
     * fileName is the identity used by equals and hashCode. Changing it on an entry held in a set
     * or map loses that entry.
     */
    public String fileName;
    public String filePath;
    private String thumbPath;
    private long fileSize;
    private String createTime;
    private String fileType;
    private FileFormat mFileFormat;
    /** 1 once the file is on the phone */
    public int downLoadStatus;
    public boolean selector;
    public boolean showSelector;
    public boolean isWaitForDownload;
    public boolean isDownloading;
    public int progress;
    public int downloadTryTimes;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    /** The day of createTime ("yyyy-MM-dd HH:mm:ss"), the key of the date groups. */
    public String getShortDate() {
        if (createTime == null) {
            return "";
        }
        // Everything before the first space: "yyyy-MM-dd HH:mm:ss" gives "yyyy-MM-dd". Text
        // without a space comes back whole.
        return createTime.split(" ")[0];
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setmFileFormat(FileFormat mFileFormat) {
        this.mFileFormat = mFileFormat;
    }

    public void setDownload_status(int status) {
        downLoadStatus = status;
    }

    @Override
    public int compareTo(FileBrowser other) {
        String mine = createTime == null ? "" : createTime;
        String theirs = other.createTime == null ? "" : other.createTime;
        // Other against this, so an ascending sort puts the newest first. String order matches
        // time order only in the fixed-width format. A null time counts as "" and sorts last.
        return theirs.compareTo(mine);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FileBrowser)) {
            return false;
        }
        String otherName = ((FileBrowser) o).fileName;
        // Only the name counts, so files of the same name in different folders are equal.
        return fileName == null ? otherName == null : fileName.equals(otherName);
    }

    @Override
    public int hashCode() {
        // Matches equals: same name, same hash. A null name hashes to 0.
        return fileName == null ? 0 : fileName.hashCode();
    }

    /** The attributes of the list's format element: resolution, frame rate and length. */
    public class FileFormat implements Serializable {
        private String ratio;
        private int fFps;
        private float fTime;

        public void setRatio(String ratio) {
            this.ratio = ratio;
        }

        public void setfFps(int fFps) {
            this.fFps = fFps;
        }

        public void setfTime(float fTime) {
            this.fTime = fTime;
        }
    }
}
