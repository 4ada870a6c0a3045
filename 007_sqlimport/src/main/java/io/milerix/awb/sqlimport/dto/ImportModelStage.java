/*
 * Names the three import steps; toString returns the lowercase text given to each constant, not
 * its enum name.
 */
package io.milerix.awb.sqlimport.dto;

public enum ImportModelStage {
    IMPORTED_SQL("imported_sql"),
    MAPPINGS("mappings"),
    PIPELINE("pipeline");

    private final String text;

    ImportModelStage(String text){
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
