package dvr.oneed.com.ait_wifi_lib.bean;

/**
 * The header row above the files of one day.
 */
public class DateHeaderItem extends ListItem {
    private String date;

    public DateHeaderItem(String date) {
        this.date = date;
        // 1 marks a header row in the shared itemType field. Files use 2.
        itemType = 1;
    }

    public String getDate() {
        return date;
    }
}
