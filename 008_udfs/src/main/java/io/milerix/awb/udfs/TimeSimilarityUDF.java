/*
 * Generic Hive function that tells whether two timestamps agree on every calendar field from the
 * year down to a chosen component. initialize builds converters to a writable timestamp and a
 * writable string. When the component is a literal, initialize turns it into a level from 0 to 5
 * once. evaluate loads both timestamps into two reused Calendars, resolves the level, and compares
 * year, month, day, hour, minute and second in that order. It stops at the first difference or
 * once the chosen level has been checked.
 */
package io.milerix.awb.udfs;

import java.util.Calendar;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentLengthException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.io.TimestampWritable;
import org.apache.hadoop.hive.serde2.objectinspector.ConstantObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorConverters;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;

/**
 * UDF The function compares two timestamps for similarity up to a certain component (e.g. year or month).
 *
 */
@Description(name = "iwtime_similarity",
        value = "_FUNC_(timestamp1, timestamp1, component) - Compares similarity of timestamps based on the component",
        extended = "Example:\n"
                + "  > SELECT _FUNC_(t1, t2, 'year') FROM src LIMIT 1;\n"
                + "  true")
public class TimeSimilarityUDF extends GenericUDF implements io.milerix.awb.udfs.UDF {

    public static final String name = "iwtime_similarity";

    @Override
    public String getName() {
        return name;
    }


    /**
     * Represents an array of argument converters, that are used to convert the original UDF arguments to writable
     * values.
     */
    private transient ObjectInspectorConverters.Converter[] converters;

    /**
     * Both Calendars are overwritten on every row instead of being created per call, and their
     * fields follow the JVM's default time zone.
     */
    private final Calendar c1 = Calendar.getInstance();
    private final Calendar c2 = Calendar.getInstance();

    // -1 means the component is not a constant and is read per row
    private transient int component = -1;

    @Override
    public ObjectInspector initialize(final ObjectInspector[] arguments) throws UDFArgumentException {
        if (arguments.length != 3) {
            throw new UDFArgumentLengthException(name + "() requires 3 arguments, got " + arguments.length);
        }
        converters = new ObjectInspectorConverters.Converter[arguments.length];
        converters[0] = ObjectInspectorConverters.getConverter(arguments[0],
                PrimitiveObjectInspectorFactory.writableTimestampObjectInspector);
        converters[1] = ObjectInspectorConverters.getConverter(arguments[1],
                PrimitiveObjectInspectorFactory.writableTimestampObjectInspector);
        converters[2] = ObjectInspectorConverters.getConverter(arguments[2],
                PrimitiveObjectInspectorFactory.writableStringObjectInspector);

        // A constant component is resolved here, so an unsupported literal fails at setup;
        // otherwise component stays at -1 and is read per row.
        if (arguments[2] instanceof ConstantObjectInspector) {
            component = getComponent(((ConstantObjectInspector) arguments[2]).getWritableConstantValue().toString());
        }

        return PrimitiveObjectInspectorFactory.javaBooleanObjectInspector;
    }

    /**
     * Maps a component name, ignoring case, to its depth, from year 0 to second 5; evaluate
     * compares every field whose depth is at most this value.
     */
    private int getComponent(final String ts) throws UDFArgumentException {
        if ("year".equalsIgnoreCase(ts)) {
            return 0;
        } else if ("month".equalsIgnoreCase(ts)) {
            return 1;
        } else if ("day".equalsIgnoreCase(ts)) {
            return 2;
        } else if ("hour".equalsIgnoreCase(ts)) {
            return 3;
        } else if ("minute".equalsIgnoreCase(ts)) {
            return 4;
        } else if ("second".equalsIgnoreCase(ts)) {
            return 5;
        } else {
            throw new UDFArgumentException(String.format("Unsupported component string %s, "
                    + "use one of: year, month, day, hour, minute or second", ts));
        }
    }

    @Override
    public Object evaluate(final DeferredObject[] arguments) throws HiveException {
        assert (arguments.length == 3);
        // A null in any argument gives null instead of true or false.
        if ((arguments[0].get() == null) || (arguments[1].get() == null) || (arguments[2].get() == null)) {
            return null;
        }

        // getSeconds drops the fraction of a second, and multiplying by 1000 gives milliseconds
        // again, so sub-second differences never change the result.
        c1.setTimeInMillis(((TimestampWritable) converters[0].convert(arguments[0].get())).getSeconds() * 1000);
        c2.setTimeInMillis(((TimestampWritable) converters[1].convert(arguments[1].get())).getSeconds() * 1000);

        // The local variable shadows the field; the row's string is parsed only when no constant
        // was resolved, so an unsupported value throws for that row.
        int component = this.component != -1
                ? this.component
                : getComponent(converters[2].convert(arguments[2].get()).toString());

        // Year is always compared, and each later check runs only when the level is past the one
        // before. Example: 'month' (level 1) with two times in the same year and month but on
        // different days gives true.
        if (c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR)) {
            return false;
        }
        if ((component > 0) && (c1.get(Calendar.MONTH) != c2.get(Calendar.MONTH))) {
            return false;
        }
        if ((component > 1) && (c1.get(Calendar.DATE) != c2.get(Calendar.DATE))) {
            return false;
        }
        if ((component > 2) && (c1.get(Calendar.HOUR_OF_DAY) != c2.get(Calendar.HOUR_OF_DAY))) {
            return false;
        }
        if ((component > 3) && (c1.get(Calendar.MINUTE) != c2.get(Calendar.MINUTE))) {
            return false;
        }
        if ((component > 4) && (c1.get(Calendar.SECOND) != c2.get(Calendar.SECOND))) {
            return false;
        }
        // Reached only when every field up to the chosen level matched.
        return true;
    }

    @Override
    public String getDisplayString(final String[] children) {
        assert children.length == 3;
        // Renders as the function name followed by the child expressions in parentheses.
        return getStandardDisplayString(name, children);
    }
}
