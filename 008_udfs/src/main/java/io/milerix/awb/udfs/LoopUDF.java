/*
 * Generic Hive function that lists dates from a start date to an end date inclusive, stepping by a
 * count of a named calendar unit. initialize checks the types of the first three arguments and
 * keeps an inspector for each of four: start, end, step count and unit name. evaluate reads them
 * for each row and maps the unit name through unitMap to a Calendar field. It then advances a
 * Calendar from the start until it reaches the day after the end, collecting each visited point as
 * a java.sql.Date.
 */
package io.milerix.awb.udfs;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.DateObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.IntObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.StringObjectInspector;

@Description(name = "iwdateloop",
        value = "_FUNC_(startDate,endDate,incrementNumber) - create list of dates between startdate and end date")

public class LoopUDF extends GenericUDF implements io.milerix.awb.udfs.UDF {
    private DateObjectInspector startDateOI;
    private DateObjectInspector endDateOI;
    private IntObjectInspector numberOI;
    private StringObjectInspector unitOI;
    public static final String name = "iwdateloop";
    /**
     * Maps lower-case unit names to the Calendar field that start.add advances; any other name is
     * rejected in evaluate.
     */
    private static Map<String,Integer> unitMap=new HashMap<String,Integer>();
    static{
        unitMap.put("day",Calendar.DATE);
        unitMap.put("year",Calendar.YEAR);
        unitMap.put("month",Calendar.MONTH);
        unitMap.put("week",Calendar.WEEK_OF_YEAR);
    }

    @Override
    public ObjectInspector initialize(final ObjectInspector[] arguments) throws UDFArgumentException {
        // The error message names the types actually given, to show which argument was not a date.
        if (!(arguments[0] instanceof DateObjectInspector) || !(arguments[1] instanceof DateObjectInspector)) {
            throw new UDFArgumentException("first two arguments are not dates is arguments are"+arguments[0].getTypeName()+" "+arguments[1].getTypeName());
        }
        if (!(arguments[2] instanceof IntObjectInspector)) {
            throw new UDFArgumentException("Increment factor is not an integer");
        }
        startDateOI = (DateObjectInspector) arguments[0];
        endDateOI=(DateObjectInspector)arguments[1];
        numberOI=(IntObjectInspector)arguments[2];
        // The fourth argument supplies the unit name, which evaluate reads for each row.
        unitOI=(StringObjectInspector)arguments[3];



        // The result is declared as a list of java.sql.Date, matching what evaluate builds.
        return ObjectInspectorFactory.getStandardListObjectInspector(PrimitiveObjectInspectorFactory.javaDateObjectInspector);
    }

    @Override
    public String getName() {
        return name;
    }


    @Override
    public String getDisplayString(final String[] arg) {
        return "dateloop()";
    }

    @Override
    public Object evaluate(final GenericUDF.DeferredObject[] arguments) throws HiveException {
        List<java.sql.Date> result=new ArrayList<>();
        Calendar start=Calendar.getInstance();
        Calendar end=Calendar.getInstance();
        System.out.println(arguments[0].get());
        java.sql.Date startDate=(java.sql.Date)startDateOI.getPrimitiveJavaObject(arguments[0].get());
        java.sql.Date endDate=(java.sql.Date)endDateOI.getPrimitiveJavaObject(arguments[1].get());
        // A null step count gives an empty list, checked before the unit name is read.
        if(arguments[2].get()==null){
            return result;
        }
        int number=numberOI.get(arguments[2].get());
        // The name is lowered before the map lookup, so 'Month' and 'MONTH' both resolve to
        // Calendar.MONTH.
        String unitName=unitOI.getPrimitiveJavaObject(arguments[3].get()).toLowerCase();
        Integer calendarEnumValue=unitMap.get(unitName);
        if(calendarEnumValue==null || calendarEnumValue<0){
            throw new UDFArgumentException("Wrong value of Unit please provide from day,week,month,and year");
        }
        // Null dates give an empty list, but only after the unit is checked, so an unknown unit
        // still throws on such rows.
        if(startDate==null || endDate==null){
            return result;
        }
        start.setTime(startDate);
        end.setTime(endDate);
        // Moving end one day forward makes the end date inclusive: start day d, end day d+2, step
        // 1 day gives d, d+1 and d+2, because each is before d+3.
        end.add(Calendar.DATE,1);
        java.util.Date date=startDate;
        // A non-positive step would never move start past end, so it is rejected, but only for a
        // non-empty range; start after end returns an empty list whatever the step.
        if(number<=0 && start.before(end)){
            throw new UDFArgumentException("Increment factor must be a positive integer");
        }
        // date trails start: each pass records the current point, then advances start and takes
        // its time into date for the next pass.
        while(start.before(end)){
            Date tempDate=new Date(date.getTime());
            result.add(tempDate);
            // Calendar.add clamps the day of month, so monthly steps from day 31 land on the
            // shorter month's last day, and later steps continue from that clamped day.
            start.add(calendarEnumValue,number);
            date=start.getTime();
        }
        return result;
    }
}
