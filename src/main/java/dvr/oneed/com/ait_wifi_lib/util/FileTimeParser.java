/*
 * Pulls the capture time out of a recorder file name, choosing the digit offset by a marker in the
 * name and returning a fixed fallback when no marker matches.
 */
package dvr.oneed.com.ait_wifi_lib.util;

import org.m4m.controls.Logger;

public class FileTimeParser
{
  // Turns the yyMMdd-HHmmss stamp inside a recorder file name into "yyyy-MM-dd HH:mm:ss"
  public static String parseFileTime(String fileName)
  {
    String result = "2016-12-30 00:00:00";
    // Markers are tested in this order, so a name containing both .JPG and FILE uses the .JPG
    // offset. Each branch needs a name long enough for its substring end index, or substring
    // throws StringIndexOutOfBoundsException.
    if (fileName.contains(".JPG"))
    {
      // Takes 13 characters and drops the dash. For example "123456-789012" becomes
      // "123456789012", and the inserts below turn it into "12-34-56 78:90:12", which returns as
      // "2012-34-56 78:90:12".
      String digits = fileName.substring(3, 16).replace("-", "");
      StringBuffer buffer = new StringBuffer(digits);
      // Inserts run from right to left so each index still points into the unshifted digits.
      buffer.insert(10, ":");
      buffer.insert(8, ":");
      buffer.insert(6, "-");
      buffer.insert(4, "-");
      buffer.insert(2, "-");
      // Index 8 is the dash between the third and fourth digit pairs, and it becomes the space
      // between date and time.
      buffer.replace(8, 9, " ");
      Logger.debug("20" + buffer.toString());
      result = "20" + buffer.toString();
    }
    else if (fileName.contains("SHARE"))
    {
      // Same conversion with the stamp starting at offset 5.
      String digits = fileName.substring(5, 18).replace("-", "");
      StringBuffer buffer = new StringBuffer(digits);
      buffer.insert(10, ":");
      buffer.insert(8, ":");
      buffer.insert(6, "-");
      buffer.insert(4, "-");
      buffer.insert(2, "-");
      buffer.replace(8, 9, " ");
      result = "20" + buffer.toString();
    }
    else if ((fileName.contains("FILE")) || (fileName.contains("EMER")))
    {
      // Same conversion with the stamp starting at offset 4.
      String digits = fileName.substring(4, 17).replace("-", "");
      StringBuffer buffer = new StringBuffer(digits);
      buffer.insert(10, ":");
      buffer.insert(8, ":");
      buffer.insert(6, "-");
      buffer.insert(4, "-");
      buffer.insert(2, "-");
      buffer.replace(8, 9, " ");
      result = "20" + buffer.toString();
    }
    return result;
  }
}
