/*
 * Static helpers that convert between byte arrays and big-endian integers, IEEE doubles and hex
 * text; the methods are independent and share no state.
 */
package belvanor.bluedash.SDK;

import java.math.BigInteger;

public class HexUtilities {

	/**
	 * A null array or one of the wrong length yields 0 rather than an exception. Example:
	 * {00,00,01,00} gives 256.
	 */
	public static int toInt(byte[] bytes) {
		
	    int m = 0;
	    
	    if(bytes == null){ return m;}
	    if(bytes.length != 4){ return m;}
	    
	    m = ((bytes[0] & 0xFF) << 24) |
	            ((bytes[1] & 0xFF) << 16) |
	            ((bytes[2] & 0xFF) << 8) |
	            ((bytes[3] & 0xFF) << 0);
	    
	    return m;
	}
	
	public static short toShort(byte[] bytes) {
		
	    short m = 0;
	    
	    if(bytes == null){ return m;}
	    if(bytes.length != 2){ return m;}
	    
	    // Example: {FF,FE} gives 0xFFFE, which the cast turns into -2.
	    m = (short)(((bytes[0] & 0xFF) << 8)|
	            (bytes[1] & 0xFF) << 0);
	    
	    return m;
	}
	
	public static double toDouble(byte[] bytes){
		
	    double m = 0;
	    
	    if(bytes == null){ return m;}
	    if(bytes.length != 8){ return m;}
	    
		// The eight big-endian bytes are reinterpreted as the bit pattern of an IEEE double.
		long value = toLong(bytes);
	    return Double.longBitsToDouble(value);
	}
	
	public static long toLong(byte[] bytes) {
	    long m = 0;
	    
	    if(bytes == null){ return m;}
	    if(bytes.length != 8){ return m;}
	    
	    // Each step shifts the earlier bytes up by one byte, so bytes[0] ends up most significant.
	    for (int i = 0; i < 8; i++) {
	      m <<= 8;
	      m |= (bytes[i] & 0xFF);
	    }
	    return m;
	}

	public static String asHex(byte[] buf) {
	    // Signum 1 reads the bytes as unsigned, and leading zero bytes vanish. For example,
	    // {00,0A} gives "a", which is padded to "0a", and an empty array gives "0", padded to
	    // "00".
	    BigInteger bi = new BigInteger(1, buf);
	    String s = bi.toString(16);
	    if (s.length() % 2 != 0) {
	        // pad with leading zero if length is odd
	        s = "0" + s;
	    }
	    return s;
	}
	
	public static byte[] hexStringToByteArray(final String s) {
		int len = s.length();
	    // Two characters per byte; "1f" gives 31.
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	
	public static String getHexString(byte[] bytes) throws Exception {
		String returnString = "";
			
		for(int i=0; i < bytes.length;i++) {
			
			// Adding 0x100 forces three hex digits, and substring(1) keeps the last two. For
			// example, 0x0A becomes "10a", then "0a".
			returnString +=  Integer.toString( ( bytes[i] & 0xff ) + 0x100, 16).substring( 1 );
			returnString +=  " ";	
		}
		return returnString;
	}
	
	public static String getHexString(byte bytes) throws Exception {
		String returnString = "";
		returnString +=  Integer.toString( ( bytes & 0xff ) + 0x100, 16).substring( 1 );
		returnString +=  " ";	
		
		return returnString;

	}
	
	/**
	 * Same big-endian result as toInt, but without checks: it reads the first four bytes of any
	 * array.
	 */
	public static int byteArrayToInt(byte[] b)
	{
	    int value = 0;
	    for (int i = 0; i < 4; i++) {
	        int shift = (4 - 1 - i) * 8;
	        value += (b[i] & 0x000000FF) << shift;
	    }
	    return value;
	}
	
	public static String byteArrayToString(byte[] b, int length){
		String message = "";
		for(byte bytes : b){
			
			// Byte 32 (space) is left out of the result.
			message += 	(bytes != 32)? (char)bytes : "" ;
			
			if(length <= 0){
				break;
			}
			length--;
		}
		return message;
	}
}
