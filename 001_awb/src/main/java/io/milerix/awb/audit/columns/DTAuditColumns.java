/*
 * Lists the audit column identifiers; each constant's name, lowercased, is the column name written
 * to targets, so renaming a constant renames the column.
 */
package io.milerix.awb.audit.columns;

public enum DTAuditColumns {
    ZIW_ROW_ID,
    ZIW_ACTIVE,
    ZIW_IS_DELETED,
    ZIW_STATUS_FLAG,
    ZIW_TARGET_TIMESTAMP,
    ZIW_EFFECTIVE_START_TIMESTAMP,
    ZIW_EFFECTIVE_END_TIMESTAMP,
    ZIW_CREATED_TIMESTAMP,
    ZIW_UPDATED_TIMESTAMP,
    ZIW_SEC_P,
    ZIW_TARGET_START_TIMESTAMP,
    ZIW_TARGET_END_TIMESTAMP
}
