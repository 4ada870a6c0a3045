/*
 * Exercises the project's Hive functions by calling them the way Hive would and checking their
 * results on ordinary, edge and invalid input. Generic functions are first passed object
 * inspectors through initialize, which fixes argument types and can reject bad arguments early,
 * then evaluated on rows built by the args helper. The constant helper supplies inspectors that
 * carry a fixed value, so checks that run only at initialize time can be reached. Plain functions
 * are simply constructed and called with Java values. Tests that could loop forever on a faulty
 * bound or step run under a preemptive timeout.
 */
package io.milerix.awb.udfs;

import static org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.getPrimitiveWritableConstantObjectInspector;
import static org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.javaDateObjectInspector;
import static org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.javaIntObjectInspector;
import static org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.javaStringObjectInspector;
import static org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory.javaTimestampObjectInspector;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentLengthException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.junit.jupiter.api.Test;

class UdfRulesTest {

    /**
     * Wraps each value in a DeferredJavaObject, the row form GenericUDF.evaluate takes; a null
     * element becomes a deferred null, so null inputs reach the function.
     */
    private static GenericUDF.DeferredObject[] args(Object... values) {
        GenericUDF.DeferredObject[] deferred = new GenericUDF.DeferredObject[values.length];
        for (int i = 0; i < values.length; i++) {
            deferred[i] = new GenericUDF.DeferredJavaObject(values[i]);
        }
        return deferred;
    }

    /**
     * Returns the same instance typed as T so a test can chain evaluate; any exception initialize
     * throws goes straight to the caller, which lets assertThrows catch rejections made at
     * initialize time.
     */
    private static <T extends GenericUDF> T init(T udf, ObjectInspector... inspectors) throws UDFArgumentException {
        udf.initialize(inspectors);
        return udf;
    }

    /**
     * Text gets string type info and anything else int type info, so only Text or IntWritable
     * values fit; the returned inspector carries the value itself, which a function can read
     * during initialize.
     */
    private static ObjectInspector constant(Object writable) {
        return getPrimitiveWritableConstantObjectInspector(writable instanceof Text
                ? TypeInfoFactory.stringTypeInfo : TypeInfoFactory.intTypeInfo, writable);
    }

    /**
     * From 2020-01-01 to 2020-01-05 in steps of 2 days gives 01, 03, 05, so the end date is
     * included when a step lands on it.
     */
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

        // An hour unit is refused for date inputs, while "DAY" and "day" are both accepted.
        assertThrows(UDFArgumentException.class,
                () -> udf.evaluate(args(Date.valueOf("2020-01-01"), Date.valueOf("2020-01-05"), 1, "hour")));
        // A zero step must be refused; the timeout turns a loop that never advances into a failure
        // instead of a hung build.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(UDFArgumentException.class,
                () -> udf.evaluate(args(Date.valueOf("2020-01-01"), Date.valueOf("2020-01-05"), 0, "day"))));
    }

    @Test
    void dateLoopOfANullStartDateIsEmpty() throws Exception {
        LoopUDF udf = init(new LoopUDF(), javaDateObjectInspector, javaDateObjectInspector, javaIntObjectInspector,
                javaStringObjectInspector);
        // A null start or a null step yields an empty list rather than null.
        assertEquals(List.of(), udf.evaluate(args(null, Date.valueOf("2020-01-05"), 1, "day")));
        assertEquals(List.of(), udf.evaluate(args(Date.valueOf("2020-01-01"), Date.valueOf("2020-01-05"), null, "day")));
    }

    @Test
    void splitCutsIntoChunksWithTheRestLast() throws Exception {
        SplitUDF udf = init(new SplitUDF(), javaStringObjectInspector, constant(new IntWritable(3)));
        // Seven characters in chunks of 3 give 3 + 3 + 1, so the shorter remainder comes last.
        assertEquals(List.of(new Text("abc"), new Text("def"), new Text("g")), udf.evaluate(args("abcdefg", new IntWritable(3))));
    }

    @Test
    void splitRejectsANonPositiveLength() throws Exception {
        // A constant length of 0 is refused during initialize, before any row is seen.
        assertThrows(IllegalStateException.class,
                () -> init(new SplitUDF(), javaStringObjectInspector, constant(new IntWritable(0))));
        SplitUDF perRow = init(new SplitUDF(), javaStringObjectInspector, javaIntObjectInspector);
        // With a non-constant length the value is known only per row, so -1 is refused at
        // evaluate.
        assertThrows(IllegalStateException.class, () -> perRow.evaluate(args("abc", -1)));
    }

    @Test
    void splitOfANullStringIsNull() throws Exception {
        SplitUDF udf = init(new SplitUDF(), javaStringObjectInspector, constant(new IntWritable(2)));
        // A null string gives null even when the length is valid.
        assertNull(udf.evaluate(args(null, new IntWritable(2))));
    }

    @Test
    void splitTakesExactlyTwoArguments() {
        // A single argument is refused with a length error.
        assertThrows(UDFArgumentLengthException.class, () -> init(new SplitUDF(), javaStringObjectInspector));
    }

    @Test
    void timeSimilarityComparesUpToTheComponent() throws Exception {
        TimeSimilarityUDF udf = init(new TimeSimilarityUDF(), javaTimestampObjectInspector, javaTimestampObjectInspector,
                javaStringObjectInspector);
        Timestamp ten = Timestamp.valueOf("2020-03-04 10:15:00");
        Timestamp eleven = Timestamp.valueOf("2020-03-04 11:15:00");
        // 10:15 and 11:15 on the same day match at day precision but differ at hour; the unit is
        // matched without regard to case.
        assertEquals(true, udf.evaluate(args(ten, eleven, "DAY")));
        assertEquals(false, udf.evaluate(args(ten, eleven, "hour")));
    }

    @Test
    void timeSimilarityDropsFractionsOfASecond() throws Exception {
        TimeSimilarityUDF udf = init(new TimeSimilarityUDF(), javaTimestampObjectInspector, javaTimestampObjectInspector,
                constant(new Text("second")));
        // Tenths .1 and .9 fall in the same second, so fractions are ignored at second precision;
        // here the unit arrives as a constant Text.
        assertEquals(true, udf.evaluate(args(Timestamp.valueOf("2020-03-04 10:15:00.1"),
                Timestamp.valueOf("2020-03-04 10:15:00.9"), new Text("second"))));
    }

    @Test
    void timeSimilarityRejectsAnUnknownComponent() {
        // An unknown unit given as a constant is refused during initialize.
        assertThrows(UDFArgumentException.class, () -> init(new TimeSimilarityUDF(), javaTimestampObjectInspector,
                javaTimestampObjectInspector, constant(new Text("week"))));
    }

    @Test
    void timeSimilarityOfANullIsNull() throws Exception {
        TimeSimilarityUDF udf = init(new TimeSimilarityUDF(), javaTimestampObjectInspector, javaTimestampObjectInspector,
                javaStringObjectInspector);
        // A null timestamp gives null, not false.
        assertNull(udf.evaluate(args(null, Timestamp.valueOf("2020-03-04 10:15:00"), "day")));
    }

    @Test
    void genRowsListsOneToN() throws Exception {
        // One argument n lists 1 through n.
        assertEquals(List.of(1, 2, 3), init(new GenRowsUDF(), javaIntObjectInspector).evaluate(args(3)));
    }

    @Test
    void genRowsSwapsReversedBounds() throws Exception {
        GenRowsUDF udf = init(new GenRowsUDF(), javaIntObjectInspector, javaIntObjectInspector, javaIntObjectInspector);
        // Bounds 10 and 2 are swapped to 2..10; step 3 gives 2, 5, 8, and 11 passes the end so it
        // is left out.
        assertEquals(List.of(2, 5, 8), udf.evaluate(args(10, 2, 3)));
    }

    @Test
    void genRowsEndsAtTheIntMaximumAndRejectsANonPositiveStep() {
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            GenRowsUDF udf = init(new GenRowsUDF(), javaIntObjectInspector, javaIntObjectInspector, javaIntObjectInspector);
            // After Integer.MAX_VALUE a further step of 2 would wrap to a negative int; the
            // sequence must stop at the maximum, and the timeout catches a loop that wraps and
            // keeps going.
            assertEquals(List.of(Integer.MAX_VALUE - 2, Integer.MAX_VALUE), udf.evaluate(args(Integer.MAX_VALUE - 2, Integer.MAX_VALUE, 2)));
            // A zero step is refused with a HiveException at evaluate.
            assertThrows(HiveException.class, () -> udf.evaluate(args(1, 5, 0)));
        });
    }

    @Test
    void genRowsOfANullIsNull() throws Exception {
        // The cast makes the varargs call pass one null element instead of a null array.
        assertNull(init(new GenRowsUDF(), javaIntObjectInspector).evaluate(args((Object) null)));
        // A null bound gives null, unlike the date loop, which gives an empty list.
        assertNull(init(new GenRowsUDF(), javaIntObjectInspector, javaIntObjectInspector, javaIntObjectInspector)
                .evaluate(args(1, null, 1)));
    }

    @Test
    void genRowsRejectsNonIntArguments() {
        // A string argument is refused during initialize.
        assertThrows(UDFArgumentException.class, () -> init(new GenRowsUDF(), javaStringObjectInspector));
    }

    @Test
    void trimStripsTheCharSetFromBothEnds() {
        TrimUDF trim = new TrimUDF();
        // Only the characters in the set are stripped from the ends; the inner dot stays. The
        // one-argument form strips spaces.
        assertEquals("a.b", trim.evaluate("..a.b..", "."));
        assertEquals("a", trim.evaluate("  a  "));
    }

    @Test
    void trimOfANullIsNull() {
        assertNull(new TrimUDF().evaluate(null, "."));
        // A null string or a null character set gives null.
        assertNull(new TrimUDF().evaluate("a", null));
    }

    @Test
    void ltrimStripsOnlyTheStart() {
        assertEquals("a..", new LTrimUDF().evaluate("..a..", "."));
    }

    @Test
    void rtrimStripsOnlyTheEnd() {
        assertEquals("..a", new RTrimUDF().evaluate("..a..", "."));
    }

    @Test
    void rowIdIsTheMd5HexOfTheTextContentOnly() {
        RowIdUDF rowId = new RowIdUDF();
        Text text = new Text("a longer value hashed before");
        // The first call leaves the reused Text holding a longer value; a Text may keep a longer
        // backing array after set, so the hash must cover only the current length, not stale bytes
        // past it.
        rowId.evaluate(text);
        text.set("a:##:b");
        assertEquals(DigestUtils.md5Hex("a:##:b"), rowId.evaluate(text));
    }

    @Test
    void hashOfEqualStringsIsEqual() {
        HashUDF hash = new HashUDF();
        // new String gives a distinct object with equal content, so equal hashes show the result
        // depends on content, not identity.
        assertEquals(hash.evaluate("order-42"), hash.evaluate(new String("order-42")));
    }

    @Test
    void rowIdOfANullIsNull() {
        assertNull(new RowIdUDF().evaluate(null));
    }

    @Test
    void uuidIsANewRandomUuidOnEachCall() {
        UuidUDF uuid = new UuidUDF();
        String first = uuid.evaluate().toString();
        // Parsing and reprinting gives back the same string only when the value is in canonical
        // UUID form.
        assertEquals(first, UUID.fromString(first).toString());
        assertNotEquals(first, uuid.evaluate().toString());
    }

    @Test
    void seqIdCountsFromOnePerInstance() {
        SeqIdUDF seqId = new SeqIdUDF();
        // The count starts at 1 and rises per call; a new instance starts again at 1.
        assertEquals(1, seqId.evaluate().get());
        assertEquals(2, seqId.evaluate().get());
        assertEquals(1, new SeqIdUDF().evaluate().get());
    }

    @Test
    void absDropsTheSign() {
        // -5 becomes 5 as a long.
        assertEquals(5L, new AbsUDF().evaluate(-5L));
    }

    @Test
    void concatWsJoinsTheRestWithTheFirst() {
        assertEquals("a-b", new ConcatWSUDF().evaluate("-", "a", "b"));
        // The first argument is the separator; with nothing after it the result is an empty
        // string.
        assertEquals("", new ConcatWSUDF().evaluate("-"));
    }

    @Test
    void nvlReplacesOnlyNull() {
        assertEquals("d", new NvlUDF().evaluate(null, "d"));
        // An empty string is not null, so it is kept.
        assertEquals("", new NvlUDF().evaluate("", "d"));
    }

    @Test
    void currentTimestampIsNowInEpochMillis() {
        long before = System.currentTimeMillis();
        // The result is a string of epoch milliseconds, checked to lie between two clock readings
        // taken around the call.
        long now = Long.parseLong(new CurrentTimeStampUDF().evaluate());
        assertTrue(before <= now && now <= System.currentTimeMillis());
    }
}
