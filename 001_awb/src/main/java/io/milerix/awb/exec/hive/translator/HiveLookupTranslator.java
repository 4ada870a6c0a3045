package io.milerix.awb.exec.hive.translator;

import io.milerix.awb.exec.spark.translator.LookupTranslator;
import io.milerix.awb.pipeline.dto.LookupNode;
import io.milerix.awb.translator.TranslatorContext;

/**
 * The lookup on Hive, which has no monotonically_increasing_id: a row is told apart by the
 * project's iwuuid UDF, registered in each Hive session.
 */
public class HiveLookupTranslator extends LookupTranslator {

    public HiveLookupTranslator(LookupNode node, TranslatorContext translatorContext) {
        super(node, translatorContext);
    }

    @Override
    protected String getRowIdExpression() {
        // Evaluated for each row, so every row gets its own id. The UDF must already be in the
        // session when the query runs.
        return "iwuuid()";
    }
}
