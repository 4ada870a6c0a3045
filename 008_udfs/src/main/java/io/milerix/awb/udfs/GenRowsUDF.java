/*
 * Generic Hive function that turns its arguments into a list of ints, in one of two modes fixed by
 * the argument count that initialize sees. With one int argument n it yields 1 to n; with three
 * int arguments low, high and step it yields low, low+step and so on, up to high. initialize
 * records the mode and the inspectors that evaluate then uses to read each row's values, so it
 * must run first. Each evaluate builds a fresh list in resultSet and returns it.
 */
package io.milerix.awb.udfs;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.IntObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;

@Description(name = "iwgenrows",
        value = "_FUNC_(StrConstant(Repeat),RepitionNumber),"
                + "_FUNC_(lowcolumnName,HighColumnName,incrementFactor) - "
                + "Checks if a string is present in a list of strings " )

public class GenRowsUDF extends GenericUDF implements UDF {

    protected static final String name = "iwgenrows";
    private static final String REPEAT = "repeat";
    private IntObjectInspector lowColumnOI;
    private IntObjectInspector highColumnOI;
    private IntObjectInspector repetitionFactorOI;
    private List<Integer> resultSet;
    /**
     * Set only when initialize sees a single argument; evaluate picks its branch from this flag.
     */
    private boolean isRepetition;


    @Override
    public String getDisplayString(final String[] arg) {
        return "iwgenrows";
    }

    @Override
    public ObjectInspector initialize(final ObjectInspector[] arguments) throws UDFArgumentException {
        // In the one-argument mode the count's inspector goes into repetitionFactorOI, the same
        // field the three-argument mode uses for the step.
        if (arguments.length == 1) {
            if (!(arguments[0] instanceof IntObjectInspector)) {
                throw new UDFArgumentException("The function iwgenrows(repeatitionNumber)");
            }
            isRepetition = true;
            repetitionFactorOI = (IntObjectInspector) arguments[0];
        } else if (arguments.length == 3) {
            if (!(arguments[0] instanceof IntObjectInspector) || !(arguments[1] instanceof IntObjectInspector) || !(arguments[2] instanceof IntObjectInspector)) {
                throw new UDFArgumentException("The function iwgenrows(lowIntegerColumnName,HighIntegerColumnName,incrementFator)");
            }
            lowColumnOI = (IntObjectInspector) arguments[0];
            highColumnOI = (IntObjectInspector) arguments[1];
            repetitionFactorOI = (IntObjectInspector) arguments[2];
        }
        // Both modes declare a list of Java Integer values as the return type.
        return ObjectInspectorFactory.getStandardListObjectInspector(PrimitiveObjectInspectorFactory.javaIntObjectInspector);

    }


    @Override
    public Object evaluate(final GenericUDF.DeferredObject[] arguments) throws HiveException {
        // A null in any of the three values gives a null result for the row rather than an empty
        // list.
        if (!isRepetition) {
            if (arguments[0].get() == null || arguments[1].get() == null || arguments[2].get() == null) {
                return null;
            }
            int lowValue = lowColumnOI.get(arguments[0].get());
            int highValue = highColumnOI.get(arguments[1].get());
            int incrementFactor = repetitionFactorOI.get(arguments[2].get());
            // Bounds given in reverse are swapped, so (5, 1, 2) produces the same list as (1, 5,
            // 2), namely [1, 3, 5].
            if (lowValue > highValue) {
                int temp = lowValue;
                lowValue = highValue;
                highValue = temp;
            }
            // A zero or negative step would never move the counter past highValue, so it is
            // rejected for the row.
            if (incrementFactor <= 0) {
                throw new HiveException("The function iwgenrows requires a positive incrementFactor");
            }
            resultSet = new ArrayList<Integer>();
            // The counter is a long, so adding the step after a value near Integer.MAX_VALUE
            // cannot wrap around; with high equal to Integer.MAX_VALUE the loop ends right after
            // that value is added.
            for (long i = lowValue; i <= highValue; i = i + incrementFactor) {
                resultSet.add((int) i);
            }
        } else {
            // A null count gives a null result, not an empty list.
            if (arguments[0].get() == null) {
                return null;
            }
            int repetition = repetitionFactorOI.get(arguments[0].get());
            resultSet = new ArrayList<Integer>();
            // A count of 3 yields [1, 2, 3]; zero or a negative count yields an empty list.
            for (int i = 1; i <= repetition; i++) {
                resultSet.add(i);
            }


        }
        return resultSet;
    }


    @Override
    public String getName() {
        return name;
    }
}
