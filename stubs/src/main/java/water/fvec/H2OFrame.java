// Stand-in for Sparkling Water's water.fvec.H2OFrame (Sparkling Water is not published for Spark 3.5):
// an H2O Frame that hands out its key, and remembers the Spark schema it was converted from.
package water.fvec;

import org.apache.spark.sql.types.StructType;

import water.Key;

public class H2OFrame extends Frame {

    /**
     * The Spark schema of the rows this frame was built from, or null; kept in this process only.
     */
    private final transient StructType sparkSchema;

    public H2OFrame(Key<Frame> key, String[] names, Vec[] vecs, StructType sparkSchema) {
        super(key, names, vecs);
        this.sparkSchema = sparkSchema;
    }

    public Key<Frame> key() {
        return _key;
    }

    public StructType sparkSchema() {
        return sparkSchema;
    }
}
