package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.ByteUtils;
import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.StringUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;

/**
 * DQData encapsulates any data from and to DQObject's streams
 * In order to loslessly handle raw data while providing multiformat data access 
 * this class provides methods to resolve and cast raw bytes to convenient 
 * data accessors. 
 */
public class DQData {
	
	private static final String TAG = "DQData";
	private double doubleValue;
	private String stringValue;
	private byte[] rawValue;
	private boolean boolValue;
	private long timestamp;
	
	/**
	 * Get double value of this DQData
	 * @return double value
	 */
	public double getDoubleValue() {
		return doubleValue;
	}
	
	/**
	 * Get string value of this DQData
	 * @return string
	 */
	public String getStringValue() {
		return stringValue;
	}
	
	/**
	 * Returns boolean value of this DQData
	 * @return boolean
	 */
	public boolean getBoolValue() {
		return boolValue;
	}
	
	/**
	 * Gets timestamp for this dralelix data.
	 * @return A long representing timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}
	
	void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/** Creates new DQData from another DQData
	 * 
	 * @param data An instance of DQData
	 */
	public DQData(DQData data){
		stringValue=data.getStringValue();
		// The raw array is shared with the source, because getRawValue returns the field itself.
		rawValue=data.getRawValue();
		doubleValue=data.getDoubleValue();
		boolValue=data.getBoolValue();
		timestamp=data.getTimestamp();
	}
	
	/** Creates new DQData from a double
	 * 
	 * @param dado A double
	 */
	public DQData(double dado){
		stringValue=stringForDouble(dado);
		// The double is truncated to a long and stored as 8 little-endian bytes. For example, 2.7
		// becomes 2, giving 02 00 00 00 00 00 00 00.
		rawValue=rawForLong((long) dado);
		doubleValue=dado;
		boolValue=booleanForDouble(dado);
		timestamp=System.currentTimeMillis();
	}
	
	/** Creates new DQData from a string
	 * 
	 * @param s A string
	 */
	public DQData(String s){
		stringValue=s;
		rawValue=rawForString(s);
		doubleValue=doubleForString(s);
		boolValue=booleanForString(s);
		timestamp=System.currentTimeMillis();
	}
	
	/** Creates new DQData from a boolean
	 * 
	 * @param b A boolean
	 */
	public DQData(boolean b){
		stringValue=stringForBoolean(b);
		rawValue=rawForBoolean(b);
		doubleValue=doubleForBoolean(b);
		boolValue=b;
		timestamp=System.currentTimeMillis();
	}
	
	/**
	 * Instantiates a new DRALELIX Data Point, typically used by the framework itself.
	 * @param rawbytes Raw DRALELIX data (from any connector).
	 */
	public DQData(byte[] rawbytes){

		stringValue=stringForRaw(rawbytes);
		// The array is cloned, so later changes by the caller do not affect this value. A null
		// array throws here.
		rawValue=rawbytes.clone();
		doubleValue=longForRaw(rawbytes);
		boolValue=booleanForRaw(rawbytes);
		timestamp=System.currentTimeMillis();
		
	}
	
	/**
	 * Instantiates a new DRALELIX Data Point
	 * @param rawdata Raw data (used typically by the framework itself)
	 */
	DQData(Collection<Byte> rawdata) {
		this(ByteUtils.getPrimitiveArray(rawdata));
	}

	private DQData(){
	
		stringValue=null;
		rawValue=null;
		doubleValue=0;
		boolValue=false;
		timestamp=System.currentTimeMillis();
		
	}
	
	/**
	 * Returns null for null. Otherwise it uses Java's default text, so 3.0 becomes "3.0".
	 */
	static String stringForDouble(Double val){
		if (val!=null){
			return ""+val;
		} else{
			return null;
		}
	}
	static byte[] rawForLong(long val){
		
		ByteBuffer b = ByteBuffer.allocate(8);
		b.order(ByteOrder.LITTLE_ENDIAN);
		byte p[] = b.putLong(val).array();
		return p;
	}
	
	static byte[] rawForString(String str){
		if (str!=null){
			return str.getBytes();
		} else{
			return null;
		}
	}
	
	/**
	 * Null and unparseable strings both yield 0, so a result of 0 does not prove the string was
	 * "0".
	 */
	static double doubleForString(String s){
		
		//Parsing to double if possible
		double d=0;
		
		if (s!=null){
			try{
				d=Double.parseDouble(s);
			} catch (NumberFormatException e){
				DQLog.d(TAG,"Cannot parse string \"{}\" as double",s);
			}

		}
		
		return d;
	}

	
	static boolean booleanForString(String val) {

		// False only for null, "no" or "false" in any case, and exactly "0". Everything else is
		// true, including "" and "0.0".
		return !(val==null || val.toLowerCase().equals("no") || val.toLowerCase().equals("false") || val.equals("0"));
	}
	
	static byte[] rawForBoolean(boolean bool){
		
		byte[] raw=new byte[1];
		
		if (bool){
			raw[0]=(byte) 0xff;
		} else{
			raw[0]=0;
		}
	
		return raw;
	}
	
	static String stringForRaw(byte[] raw){
		return StringUtils.bytesToHex(raw);
	}
	
	/**
	 * Big-endian (the ByteBuffer default), right-aligned and zero-padded on the left. For example,
	 * {0x01,0x02} gives 258 and {0xFF} gives 255. Arrays longer than 8 bytes return 0.
	 */
	static long longForRaw(byte[] raw){
		
		ByteBuffer buffer = ByteBuffer.allocate(8);

		if (raw.length>8) return 0;
		
		//Fill the first bytes with 0
		//Data from the left
		 byte[] filling = new byte[8-raw.length];
		buffer.put(filling);
		
		buffer.put(raw);
		
		buffer.position(0); 		// point to the start of the buffer

		return buffer.getLong();
	}

	
	static boolean booleanForRaw(byte[] rawval) {
		
		
		long val=longForRaw(rawval);
		
		// True when the value exceeds 2^(8n-2) for n bytes. With one byte the threshold is 64, so
		// 0xFF from rawForBoolean is true and 0x40 is false. An empty array gives a bound of 0 and
		// returns false.
		long bound=(long) Math.pow(2, rawval.length*8-1);
		return ( val > (bound/2) );
	}
	
	static double doubleForBoolean(boolean bool) {
		
		return bool?1:0;
	}
	
	static String stringForBoolean(boolean val){
		
		return val?"True":"False";
	}
	
	static boolean booleanForDouble(double val){
		return val!=0;
		
	}

	/**
	 * Returns raw value for this DQData
	 * @return byte array
	 */
	public byte[] getRawValue() {
		return rawValue;
	}

	/** 
	 * Retrieves the string representation of this DQData.
	 * @return A string representation of this DQData.
	 */
	@Override
	public String toString(){
		return stringValue;
	}
	
	/**
	 * Represents the raw data of this DQData as a hexadecimal string.
	 * @return A string representation of a hex number that represents the raw data of this DQData.
	 */
	public String toHexString(){
		return StringUtils.bytesToHex(rawValue);
	}
	
	@Override
	public int hashCode(){
		int h=(stringValue==null)?0:stringValue.hashCode();
		h=31*h+java.util.Arrays.hashCode(rawValue);
		return 31*h+(boolValue?1:0);
	}
	
	@Override
	public boolean equals(Object datapoint){
		if (!(datapoint instanceof DQData)){
			return false;
		} 
		
		
		DQData dp=(DQData) datapoint;
		
		return (doubleValue==(dp.doubleValue) && (stringValue==null ? dp.stringValue==null : stringValue.equals(dp.stringValue)) && java.util.Arrays.equals(rawValue, dp.rawValue) && boolValue==dp.boolValue);
		
	}
	
}
