package com.dralelix.sdk.core;

/**
 * The type of the data a property reads or writes. The integer "dataType" of a configuration JSON
 * is the ordinal: 0 number, 1 string, 2 boolean, 3 raw bytes.
 */
public enum DQDataType {
	DQ_NUMBER,
	DQ_STRING,
	DQ_BOOLEAN,
	DQ_RAW
}
