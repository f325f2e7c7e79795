package com.welvara.multimediaplatform;

/**
 * Holds one K-line RLI reading, like CanDataObject holds a CAN signal. Fields are set only in the
 * constructor.
 */
public class KRLIDataObject {
	
	private String rli;
	private double value;
	private long timestamp;
	
	public KRLIDataObject(String rli, double value, long timestamp){
		this.rli = rli;
		this.value = value;
		this.timestamp = timestamp;
	}
}
