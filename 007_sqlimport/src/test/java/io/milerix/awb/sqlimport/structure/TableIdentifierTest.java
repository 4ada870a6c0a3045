/*
 * Checks that TableIdentifier equality and hashing ignore case, both as a HashMap key and when
 * identifiers are added to a SourceTableMapping.
 */
package io.milerix.awb.sqlimport.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.milerix.awb.sqlimport.converter.SourceTableMapping;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TableIdentifierTest {

    @Test
    void tablesMatchWhateverTheCaseOfTheirNames() {
        // The parser hands upper-cased names; the mappings hold lower-cased ones.
        Map<TableIdentifier, String> tableToIdMap = new HashMap<>();
        tableToIdMap.put(new TableIdentifier("default", "orders"), "t1");
        // The key was stored as default/orders; DEFAULT/ORDERS hashes the same because hashCode
        // lower-cases both parts, and equals then matches them with equalsIgnoreCase.
        assertEquals("t1", tableToIdMap.get(new TableIdentifier("DEFAULT", "ORDERS")));
        // Ignoring case does not make near names match: order differs from orders, so the lookup
        // misses and HashMap.get gives null.
        assertNull(tableToIdMap.get(new TableIdentifier("default", "order")));

        SourceTableMapping mapping = new SourceTableMapping();
        mapping.addToTable(new TableIdentifier("sales", "Orders"));
        mapping.addToTable(new TableIdentifier("SALES", "orders"));
        mapping.addToTable(new TableIdentifier(null, "orders"));
        // The first two identifiers are equal under equalsIgnoreCase, while the null schema of the
        // third differs from sales, so 2 is the number of distinct identifiers among the three
        // added.
        assertEquals(2, mapping.getTables().size());
    }
}
