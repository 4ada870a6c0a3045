// Stand-in for Sparkling Water's H2OContext (Sparkling Water is not published for Spark 3.5): runs one
// H2O node inside the driver JVM and converts Spark DataFrames to H2O frames and back on the driver,
// so it suits local mode and data that fits in the driver's memory.
package org.apache.spark.h2o;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.spark.SparkContext;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.BooleanType;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.DateType;
import org.apache.spark.sql.types.NumericType;
import org.apache.spark.sql.types.StringType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.types.TimestampType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import water.DKV;
import water.ExtensionManager;
import water.Futures;
import water.H2O;
import water.Key;
import water.fvec.AppendableVec;
import water.fvec.Frame;
import water.fvec.H2OFrame;
import water.fvec.NewChunk;
import water.fvec.Vec;
import water.parser.BufferedString;

public class H2OContext {

    private static final Logger LOGGER = LoggerFactory.getLogger(H2OContext.class);

    /**
     * Rows per H2O chunk; H2O works on the chunks of a frame in parallel.
     */
    private static final int CHUNK_ROWS = 100_000;

    private static H2OContext h2OContext;

    private final SparkSession sparkSession;

    private H2OContext(SparkSession sparkSession) {
        this.sparkSession = sparkSession;
    }

    /**
     * Starts the H2O node on the first call; an H2O node cannot be restarted in the same JVM, so every
     * later call returns the same context.
     */
    public static synchronized H2OContext getOrCreate(SparkContext sparkContext, H2OConf h2OConf) {
        if (h2OContext == null) {
            String[] args = {"-name", "h2o-" + sparkContext.applicationId(), "-ip", "127.0.0.1", "-disable_web", "-disable_net",
                    "-ice_root", h2OConf.sparkConf().get("spark.local.dir", System.getProperty("java.io.tmpdir")).split(",")[0]};
            LOGGER.info("Starting H2O node in this JVM");
            H2O.main(args);
            H2O.waitForCloudSize(1, 60_000);
            // Without the web server nothing registers H2O's REST schemas, which the MOJO writer
            // looks up.
            ExtensionManager.getInstance().registerRestApiExtensions();
            h2OContext = new H2OContext(SparkSession.builder().sparkContext(sparkContext).getOrCreate());
        }
        return h2OContext;
    }

    /**
     * Numbers become numeric columns, strings and booleans categorical ones, dates and timestamps time
     * columns (milliseconds); the frame is put in H2O's store under a new key.
     */
    public H2OFrame asH2OFrame(Dataset<Row> dataFrame) {
        StructField[] fields = dataFrame.schema().fields();
        byte[] types = new byte[fields.length];
        String[] names = new String[fields.length];
        Key<Vec>[] keys = new Vec.VectorGroup().addVecs(fields.length);
        AppendableVec[] vecs = new AppendableVec[fields.length];
        for (int i = 0; i < fields.length; i++) {
            types[i] = h2oType(fields[i]);
            names[i] = fields[i].name();
            vecs[i] = new AppendableVec(keys[i], types[i] == Vec.T_CAT ? Vec.T_STR : types[i]);
        }
        Futures futures = new Futures();
        int chunkIndex = 0;
        NewChunk[] chunks = newChunks(vecs, chunkIndex);
        long rowCount = 0;
        for (Iterator<Row> rows = dataFrame.toLocalIterator(); rows.hasNext(); rowCount++) {
            if (rowCount > 0 && rowCount % CHUNK_ROWS == 0) {
                closeChunks(chunks, chunkIndex, futures);
                chunks = newChunks(vecs, ++chunkIndex);
            }
            Row row = rows.next();
            for (int i = 0; i < fields.length; i++) {
                Object value = row.get(i);
                if (value == null) {
                    chunks[i].addNA();
                } else if (types[i] == Vec.T_TIME) {
                    chunks[i].addNum(value instanceof Date ? ((Date) value).getTime() : ((Timestamp) value).getTime(), 0);
                } else if (types[i] != Vec.T_NUM) {
                    chunks[i].addStr(value.toString());
                } else if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
                    chunks[i].addNum(((Number) value).doubleValue());
                } else {
                    chunks[i].addNum(((Number) value).longValue(), 0);
                }
            }
        }
        closeChunks(chunks, chunkIndex, futures);
        Vec[] columns = new Vec[fields.length];
        for (int i = 0; i < fields.length; i++) {
            columns[i] = vecs[i].layout_and_close(futures);
        }
        futures.blockForPending();
        for (int i = 0; i < fields.length; i++) {
            if (types[i] == Vec.T_CAT) {
                Vec strings = columns[i];
                columns[i] = strings.toCategoricalVec();
                strings.remove();
            }
        }
        H2OFrame frame = new H2OFrame(Key.make(), names, columns, dataFrame.schema());
        DKV.put(frame);
        return frame;
    }

    /**
     * Puts the frame in H2O's store, as an H2OFrame under its own key (a new one if it has none).
     */
    public H2OFrame asH2OFrame(Frame frame) {
        H2OFrame h2OFrame = frame instanceof H2OFrame ? (H2OFrame) frame
                : new H2OFrame(frame._key == null ? Key.make() : frame._key, frame.names(), frame.vecs(), null);
        DKV.put(h2OFrame);
        return h2OFrame;
    }

    /**
     * Categorical and string columns become strings, time columns timestamps, integer columns longs and
     * other numeric columns doubles, with H2O's missing values as nulls; columns of the Spark data the
     * frame was built from get their Spark types back. H2O's column metadata is not copied.
     */
    public Dataset<Row> asDataFrame(Frame frame, boolean copyMetadata) {
        String[] names = frame.names();
        Vec[] vecs = frame.vecs();
        StructType schema = new StructType();
        for (int i = 0; i < vecs.length; i++) {
            schema = schema.add(names[i], sparkType(vecs[i]), true);
        }
        List<Row> rows = new ArrayList<>();
        BufferedString buffer = new BufferedString();
        for (long r = 0; r < frame.numRows(); r++) {
            Object[] values = new Object[vecs.length];
            for (int i = 0; i < vecs.length; i++) {
                Vec vec = vecs[i];
                if (vec.isNA(r)) {
                    continue;
                }
                if (vec.isCategorical()) {
                    values[i] = vec.domain()[(int) vec.at8(r)];
                } else if (vec.isString()) {
                    values[i] = vec.atStr(buffer, r).toString();
                } else if (vec.isTime()) {
                    values[i] = new Timestamp(vec.at8(r));
                } else if (vec.isInt()) {
                    values[i] = vec.at8(r);
                } else {
                    values[i] = vec.at(r);
                }
            }
            rows.add(RowFactory.create(values));
        }
        Dataset<Row> dataFrame = sparkSession.createDataFrame(rows, schema);
        StructType sparkSchema = frame instanceof H2OFrame ? ((H2OFrame) frame).sparkSchema() : null;
        if (sparkSchema == null) {
            return dataFrame;
        }
        List<String> sparkNames = Arrays.asList(sparkSchema.fieldNames());
        Column[] columns = new Column[names.length];
        for (int i = 0; i < names.length; i++) {
            columns[i] = dataFrame.col("`" + names[i].replace("`", "``") + "`");
            if (sparkNames.contains(names[i])) {
                columns[i] = columns[i].cast(sparkSchema.apply(names[i]).dataType()).as(names[i]);
            }
        }
        return dataFrame.select(columns);
    }

    private static NewChunk[] newChunks(AppendableVec[] vecs, int chunkIndex) {
        NewChunk[] chunks = new NewChunk[vecs.length];
        for (int i = 0; i < vecs.length; i++) {
            chunks[i] = new NewChunk(vecs[i], chunkIndex);
        }
        return chunks;
    }

    private static void closeChunks(NewChunk[] chunks, int chunkIndex, Futures futures) {
        for (NewChunk chunk : chunks) {
            chunk.close(chunkIndex, futures);
        }
    }

    private static byte h2oType(StructField field) {
        DataType type = field.dataType();
        if (type instanceof NumericType) {
            return Vec.T_NUM;
        }
        if (type instanceof StringType || type instanceof BooleanType) {
            return Vec.T_CAT;
        }
        if (type instanceof DateType || type instanceof TimestampType) {
            return Vec.T_TIME;
        }
        // Nested columns are refused here, whereas Sparkling Water flattens struct and array
        // columns into several H2O columns.
        throw new IllegalArgumentException("Column " + field.name() + " of type " + type.simpleString() + " cannot go to H2O");
    }

    private static DataType sparkType(Vec vec) {
        if (vec.isCategorical() || vec.isString()) {
            return DataTypes.StringType;
        }
        if (vec.isTime()) {
            return DataTypes.TimestampType;
        }
        return vec.isInt() ? DataTypes.LongType : DataTypes.DoubleType;
    }
}
