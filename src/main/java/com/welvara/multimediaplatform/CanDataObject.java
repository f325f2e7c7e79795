/*
 * Holds one named signal reading with its numeric value and a long timestamp; the constructor sets
 * the fields and the getters only read them.
 */
package com.welvara.multimediaplatform;

public class CanDataObject {
	
	private String signalName;
	private double signalValue;
	private long timestamp;
	
	public CanDataObject(String signalName, double signalValue, long timestamp){
		this.signalName = signalName;
		this.signalValue = signalValue;
		this.timestamp = timestamp;
	}
	
	public String getSignalName(){
		return this.signalName;
	}
	
	public double getSignalValue(){
		return this.signalValue;
	}
	
	public long getTimestamp(){
		return this.timestamp;
	}
}
