/*
 * Converts any object to its string form, with null becoming an empty string.
 */
package io.milerix.awb.utils;

public class StringUtils {
  public static String nullSafeToString(Object obj) {
    if (obj == null) {
      return "";
    } else {
      return obj.toString();
    }
  }
}
