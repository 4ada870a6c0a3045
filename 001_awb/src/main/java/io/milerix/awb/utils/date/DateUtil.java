/*
 * Formats and parses timestamps with the fixed "yyyy-MM-dd HH:mm:ss" pattern. It also builds Hive
 * SQL text that casts those strings to TIMESTAMP. One UTC formatter, guarded by synchronized
 * blocks, serves toUTCString and fromUTCString; the other methods create a fresh SimpleDateFormat
 * per call in the JVM default zone. The granularity methods parse a timestamp, truncate it to the
 * start of a year, month, day or hour, and pass the result to the cast builders.
 * getEndTimestampFromGranularityHive instead emits Hive expressions that Hive evaluates against
 * the timestamp captured when the class was loaded.
 */
package io.milerix.awb.utils.date;

import com.google.common.base.Throwables;

import io.milerix.awb.exception.IWRunTimeException;
import io.milerix.awb.utils.config.AwbUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(DateUtil.class);
    /**
     * One formatter shared by all callers. SimpleDateFormat keeps mutable state, so format/parse
     * calls on it are synchronized on the formatter.
     */
    private static SimpleDateFormat utcDateFormatter;

    /**
     * Captured once during class initialization in the JVM default zone, so every later
     * getCurrentTimestamp call returns the same value for the life of the class. This initializer
     * runs before the static block below, which works because getCurrentSystemTimestamp never
     * touches utcDateFormatter.
     */
    private static String currentTimestamp = getCurrentSystemTimestamp();

    static {
        // With the zone forced to UTC, format writes and parse reads UTC wall-clock values
        // whatever the JVM default zone is.
        utcDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utcDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static String toUTCString(Date d) {
        // Null passes straight through as null instead of reaching the formatter.
        if(d == null) return null;
        synchronized (utcDateFormatter) {
            return utcDateFormatter.format(d);
        }
    }

    public static String getCurrentTimestamp() {
        return currentTimestamp;
    }

    public static String getCurrentSystemTimestamp() {
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        // Formats in the JVM default zone, unlike toUTCString.
        return sdf.format(new Date());
    }

    public static String getFormattedTimestamp(String timestamp) {
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        // Produces Hive SQL that re-parses the text with the same pattern: CAST
        // (unix_timestamp('<ts>','yyyy-MM-dd HH:mm:ss') AS TIMESTAMP); the input is inserted as
        // given between single quotes.
        String formattedTimestamp = String.format("CAST (unix_timestamp('%s','%s') AS TIMESTAMP)", timestamp, pattern);
        return formattedTimestamp;
    }

    public static String getFormattedTimestampForHive(String timestamp, boolean insideQuotes) {
        // With insideQuotes false the argument is treated as an SQL expression rather than a
        // literal; getEndTimestampFromGranularityHive relies on this to cast its concat(...)
        // expression.
        return insideQuotes ? String.format("CAST('%s' AS TIMESTAMP)", timestamp) :
                String.format("CAST(%s AS TIMESTAMP)", timestamp);
    }

    public static String getFormattedTimestampForHive(String timestamp) {
        return String.format("CAST('%s' AS TIMESTAMP)", timestamp);
    }

    public static String getFirstSecondForTimestamp(String timestamp, String timestampGranularity) {
        // Second granularity needs no truncation, so the timestamp is only wrapped. The
        // granularity is compared lower-cased, so "Second" and "SECOND" also match.
        if (timestampGranularity.toLowerCase().equals("second")) {
            return getFormattedTimestamp(timestamp);
        }
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(sdf.parse(timestamp));
        } catch (ParseException e) {
            LOGGER.error("Could not parse {} for date format {}", timestamp, pattern);
            LOGGER.error("Error : {}", Throwables.getStackTraceAsString(e));
            // Throwables.propagate always throws, so a timestamp that does not match the pattern
            // ends the call with an exception and never falls through to the truncation.
            Throwables.propagate(new IWRunTimeException("{PARSE_ERROR}" , e));
        }

        //set to first second of granularity value
        switch (timestampGranularity.toLowerCase()) {
            // The cases have no break, so each level also clears every finer field below it. For
            // "month", a value on day 17 at 14:37:22 becomes day 1 at 00:00:01, and "year" also
            // resets the month to the first. Unlisted granularities such as "minute" skip all
            // resets and only get the seconds change below.
            case "year" : cal.set(Calendar.MONTH, 0);
            case "month" : cal.set(Calendar.DAY_OF_MONTH, 1);
            case "day" : cal.set(Calendar.HOUR_OF_DAY, 0);
            case "hour" : cal.set(Calendar.MINUTE, 0);
            default:break;
        }
        // Seconds become 1, not 0, so the result is the first second of the period; milliseconds
        // do not matter because sdf.format drops them.
        cal.set(Calendar.SECOND, 1);
        return getFormattedTimestamp(sdf.format(cal.getTime()));
    }

    public static Date fromUTCString(String val) {
        if(val == null) return null;
        try {
            synchronized (utcDateFormatter) {
                return utcDateFormatter.parse(val);
            }
        }catch (ParseException e) {
            LOGGER.error("Error parsing UTC timestamp {}", val);
            LOGGER.error("Exception {}", AwbUtil.getErrorMessage(e));
            Throwables.propagate(new IWRunTimeException("{PARSE_ERROR}" , e));
            // The compiler cannot see that propagate always throws, so this throw is what lets the
            // method compile without a return on this path.
            throw new UnsupportedOperationException("Unreachable code!");
        }
    }

    private static TimeZone getCurrentTimeZone() {
        Calendar now = Calendar.getInstance();
        TimeZone timeZone =  now.getTimeZone();
        return timeZone;
    }

    public static Date getUTCToLocalDate(Date utcDate) {
        DateFormat currentTFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        currentTFormat.setTimeZone(TimeZone.getTimeZone(getCurrentTimeZone().getID()));
        try {
            Date convertedDate = currentTFormat.parse(currentTFormat.format(utcDate));
            LOGGER.info("converted date is {}", (currentTFormat.format(convertedDate)));
            return convertedDate;
        }catch (Exception e) {
            LOGGER.error("Exception {}", AwbUtil.getErrorMessage(e));
            // propagate always throws here, so the null return only satisfies the compiler.
            Throwables.propagate(new IWRunTimeException("{TIME_FORMAT_ERROR}" , e));
            return null;
        }
    }

    public static String getStartTimestampFromGranularityHive(String timestamp, String timestampGranularity) {
        // Same parsing and fall-through truncation as getFirstSecondForTimestamp, but the result
        // is a plain CAST of a quoted literal rather than a unix_timestamp call.
        if (timestampGranularity.toLowerCase().equals("second")) {
            return getFormattedTimestampForHive(timestamp);
        }
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(sdf.parse(timestamp));
        } catch (ParseException e) {
            LOGGER.error("Could not parse {} for date format {}", timestamp, pattern);
            LOGGER.error("Error : {}", Throwables.getStackTraceAsString(e));
            Throwables.propagate(new IWRunTimeException("{PARSE_ERROR}" , e));
        }

        //set to first second of granularity value
        switch (timestampGranularity.toLowerCase()) {
            case "year" : cal.set(Calendar.MONTH, 0);
            case "month" : cal.set(Calendar.DAY_OF_MONTH, 1);
            case "day" : cal.set(Calendar.HOUR_OF_DAY, 0);
            case "hour" : cal.set(Calendar.MINUTE, 0);
            default:break;
        }
        cal.set(Calendar.SECOND, 1);
        return getFormattedTimestampForHive(sdf.format(cal.getTime()));
    }

    /**
     * Builds a Hive expression for the last second of the previous period, based on the class-load
     * timestamp. Month ends on the last day of that month. Any other granularity
     * means the current time minus one second.
     */
    public static String getEndTimestampFromGranularityHive(String scd2Granularity) {
        String currentTimeStamp = DateUtil.getFormattedTimestampForHive(DateUtil.getCurrentTimestamp());
        // The lower-cased granularity becomes the Hive interval unit, so "Month" yields
        // CAST('<ts>' AS TIMESTAMP) - interval '1' month, the time one unit earlier.
        String intervalExpression = getIntervalExp(currentTimeStamp,scd2Granularity.toLowerCase());
        String subExp;
        switch (scd2Granularity.toLowerCase()) {
            // Each case rebuilds a timestamp string from the fields of the stepped-back time and
            // fills the finer fields with their maximum. For example, year gives month 12, day 31
            // at 23:59:59, and hour keeps the hour and fills 59:59.
            case "year" : subExp = String.format("concat(year(%s),'-','12','-','31',' ','23',':','59',':','59')",intervalExpression);
                            break;
            // day(last_day(...)) gives the length of that month, so the end day is 28, 29, 30 or
            // 31 as Hive computes it.
            case "month" : subExp = String.format("concat(year(%s),'-',month(%s),'-',day(last_day(%s)),' ','23',':','59',':','59')",intervalExpression, intervalExpression, intervalExpression);
                            break;
            case "day" : subExp = String.format("concat(year(%s),'-',month(%s),'-',day(%s),' ','23',':','59',':','59')",intervalExpression, intervalExpression, intervalExpression);
                            break;
            case "hour" : subExp = String.format("concat(year(%s),'-',month(%s),'-',day(%s),' ',hour(%s),':','59',':','59')",intervalExpression, intervalExpression, intervalExpression, intervalExpression);
                            break;
            case "minute" : subExp = String.format("concat(year(%s),'-',month(%s),'-',day(%s),' ',hour(%s),':',minute(%s),':','59')",intervalExpression, intervalExpression, intervalExpression, intervalExpression, intervalExpression);
                            break;
            // Other values, including "second", ignore the interval expression and subtract one
            // second from the captured time directly.
            default: subExp = currentTimeStamp + " - interval '1' second";
                            break;
        }
        // Passes insideQuotes false because subExp is already an expression, not a literal.
        String columnExp = DateUtil.getFormattedTimestampForHive(subExp, false);
        return columnExp;
    }

    private static String getIntervalExp(String currentTimestamp, String scd2Granularity) {
        // The unit is inserted unquoted after the quoted count '1', matching Hive's interval
        // syntax.
        return String.format("%s - interval '1' %s",currentTimestamp,scd2Granularity);
    }

    public static String getInfinityTimestamp() {
        // A fixed literal, wrapped in the same quoted cast as any other timestamp.
        String infTimestamp = "9999-09-09 09:09:09";
        return getFormattedTimestampForHive(infTimestamp);
    }

    public static String getExpressionForTimestamp(Date timestamp) {
        String pattern = "yyyy-MM-dd HH:mm:ss.SSS";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        // Unlike getFormattedTimestamp, keeps milliseconds in both the text and the Hive parse
        // pattern, formatted in the JVM default zone.
        return String.format("CAST (unix_timestamp('%s','%s') AS TIMESTAMP)", sdf.format(timestamp), pattern);
    }

}
