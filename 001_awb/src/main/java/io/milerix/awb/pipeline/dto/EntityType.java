/*
 * Kinds of entity. The Constants strings exist because annotations, such as Entity's Jackson
 * subtype names, need compile-time String values.
 */
package io.milerix.awb.pipeline.dto;

public enum EntityType {
    COLUMN, DERIVATION, MODEL, NORMALIZATION;

    public static class Constants {
        public static final String COLUMN = "COLUMN";
        public static final String DERIVATION = "DERIVATION";
        public static final String MODEL = "MODEL";
        public static final String NORMALIZATION = "NORMALIZATION";
    }
}
