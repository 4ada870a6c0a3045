/*
 * A plain holder of audit-column settings: lists of supported batch engines and SCD types, plus
 * flags for Hive compatibility and deleted-record handling. All four values are set in the
 * constructor, and each has a getter and a setter.
 */
package io.milerix.awb.pipeline.dto;

import java.util.List;

public class AuditColumnProperties {
private List<String> supportedBatchEngines;
private List<String> supportedSCDType;
private boolean hiveCompatibilty;
private boolean deletedRecordProperty;
  
  /**
   * The lists are stored as the same references, not copied, so later changes by the caller show
   * through the getters; null lists are accepted.
   */
  public AuditColumnProperties(List<String> supportedBatchEngines, List<String> supportedSCDType,
		boolean hiveCompatibilty, boolean deletedRecordProperty) {
	super();
	this.supportedBatchEngines = supportedBatchEngines;
	this.supportedSCDType = supportedSCDType;
	this.hiveCompatibilty = hiveCompatibilty;
	this.deletedRecordProperty = deletedRecordProperty;
}


public List<String> getSupportedBatchEngines() {
	return supportedBatchEngines;
}


/**
 * This replaces the stored reference with no null check, as do the other setters.
 */
public void setSupportedBatchEngines(List<String> supportedBatchEngines) {
	this.supportedBatchEngines = supportedBatchEngines;
}


public List<String> getSupportedSCDType() {
	return supportedSCDType;
}


public void setSupportedSCDType(List<String> supportedSCDType) {
	this.supportedSCDType = supportedSCDType;
}


public boolean getHiveCompatibilty() {
	return hiveCompatibilty;
}

public void setHiveCompatibilty(boolean hiveCompatibilty) {
	this.hiveCompatibilty = hiveCompatibilty;
}


public boolean getDeletedRecordProperty() {
	return deletedRecordProperty;
}


public void setDeletedRecordProperty(boolean deletedRecordProperty) {
	this.deletedRecordProperty = deletedRecordProperty;
}


}
