package io.milerix.awb.udfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Date;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.junit.jupiter.api.Test;

class UdfRulesTest {

    private static GenericUDF.DeferredObject[] args(Object... values) {
        GenericUDF.DeferredObject[] deferred = new GenericUDF.DeferredObject[values.length];
        for (int i = 0; i < values.length; i++) {
            deferred[i] = new GenericUDF.DeferredJavaObject(values[i]);
        }
        return deferred;
    }

    @Test
    void dateLoopListsEveryStepUpToTheEndDate() throws Exception {
        LoopUDF udf = new LoopUDF();
        udf.initialize(new ObjectInspector[]{
                PrimitiveObjectInspectorFactory.javaDateObjectInspector,
                PrimitiveObjectInspectorFactory.javaDateObjectInspector,
                PrimitiveObjectInspectorFactory.javaIntObjectInspector,
                PrimitiveObjectInspectorFactory.javaStringObjectInspector});
        @SuppressWarnings("unchecked")
        List<Date> dates = (List<Date>) udf.evaluate(args(Date.valueOf("2020-01-01"), Date.valueOf("2020-01-05"), 2, "DAY"));
        assertEquals(List.of(Date.valueOf("2020-01-01"), Date.valueOf("2020-01-03"), Date.valueOf("2020-01-05")), dates);

        assertThrows(UDFArgumentException.class,
                () -> udf.evaluate(args(Date.valueOf("2020-01-01"), Date.valueOf("2020-01-05"), 1, "hour")));
    }
}
