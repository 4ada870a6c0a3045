/*
 * Generic Hive function that cuts a string into consecutive pieces of a given length, the last
 * piece holding whatever is left. initialize checks for exactly two arguments and builds
 * converters to a writable string and a writable int. When the length is a constant, initialize
 * reads it once. evaluate converts each row's string, uses that constant or else the row's own
 * length, and walks the string in steps of that length, collecting Text pieces.
 */
package io.milerix.awb.udfs;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentLengthException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ConstantObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorConverters;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;

/**
 * Splits a string into even length components. If the length is not a multiple of the number of components,
 * then the final element contain the remainder of the string.
 */
@Description(name = "iwsplit",
        value = "_FUNC_(str, len) - Divides str into len strings",
        extended = "Example:\n"
                + "  > SELECT _FUNC_('xxx y zzz', 3) FROM src LIMIT 1;\n"
                + "  [\"xxx\", \" y \", \"zzz\"]")
public class SplitUDF extends GenericUDF implements io.milerix.awb.udfs.UDF{
    /**
     * Name of the iwsplit function
     */
    public static final String name="iwsplit";
    public String getName(){
        return name;
    }

    /**
     * Represents an array of argument converters, that are used to convert the original UDF arguments to writable
     * values.
     */
    private transient ObjectInspectorConverters.Converter[] converters;

    // Constant length taken in initialize; 0 when the length is read per row
    private transient int length = 0;

    @Override
    public ObjectInspector initialize(final ObjectInspector[] arguments) throws UDFArgumentException {
        if (arguments.length != 2) {
            throw new UDFArgumentLengthException(
                    "The function iwsplit(str, len) takes exactly 2 arguments.");
        }

        // The converters are indexed like the arguments; evaluate uses them to turn whatever
        // string or int form arrives into Text and IntWritable.
        converters = new ObjectInspectorConverters.Converter[arguments.length];
        converters[0] = ObjectInspectorConverters.getConverter(arguments[0],
                PrimitiveObjectInspectorFactory.writableStringObjectInspector);
        converters[1] = ObjectInspectorConverters.getConverter(arguments[1],
                PrimitiveObjectInspectorFactory.writableIntObjectInspector);

        ObjectInspector lengthArg = arguments[1];
        // A literal length is read and checked once here, so a non-positive constant fails when
        // the function is set up rather than on the first row.
        if (lengthArg instanceof ConstantObjectInspector) {
            length = ((IntWritable) ((ConstantObjectInspector) lengthArg).
                    getWritableConstantValue()).get();
            Preconditions.checkState(length > 0, "length argument for %s is not positive!", name);
        }

        // The declared result is a list of writable strings, matching the Text elements that
        // evaluate adds.
        return ObjectInspectorFactory.getStandardListObjectInspector(PrimitiveObjectInspectorFactory
                .writableStringObjectInspector);
    }

    @Override
    public Object evaluate(final DeferredObject[] arguments) throws HiveException {
        assert (arguments.length == 2);
        // A null string or null length gives null, even when the length is a constant.
        if ((arguments[0].get() == null) || (arguments[1].get() == null)) {
            return null;
        }
        List<Text> result = Lists.newArrayList();
        String str = converters[0].convert(arguments[0].get()).toString();
        int length;
        // The length is read from the row only when no positive constant was captured, and it is
        // then checked on every row.
        if (this.length > 0) {
            length = this.length;
        } else {
            length = ((IntWritable) converters[1].convert(arguments[1].get())).get();
            Preconditions.checkState(length > 0, "length argument for %s is not positive!", name);
        }
        // Example: "abcdefg" with length 3 visits i = 0, 3, 6 and gives "abc", "def", "g"; an
        // empty string gives an empty list.
        for (int i = 0; i < str.length(); i += length) {
            // Once i + length reaches or passes the end, substring(i) takes the remainder, so no
            // index beyond the string is used.
            String substring = (i + length) < str.length() ? str.substring(i, i + length) : str.substring(i);
            result.add(new Text(substring));
        }
        return result;
    }

    @Override
    public String getDisplayString(final String[] children) {
        assert children.length == 2;
        // Renders as the function name followed by the child expressions in parentheses.
        return getStandardDisplayString(name, children);
    }
}
