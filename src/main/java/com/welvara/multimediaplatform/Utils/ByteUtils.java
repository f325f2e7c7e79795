/*
 * Turns a byte array into doubles, eight bytes per value, in big-endian or little-endian order.
 */
package com.welvara.multimediaplatform.Utils;

public class ByteUtils {

	
	public static final double[] byte2Double(byte [] b, boolean isLittleEndian){
        
		// Integer division drops leftover bytes: 20 bytes give 2 doubles, and the last 4 bytes are
		// ignored.
		double[] res = new double[b.length/8];
        if(!isLittleEndian){
            for(int i = 0; i < res.length; i++){
                // The first four bytes form the high 32 bits. The low four are masked with
                // 0xFFFFFFFFL so that a negative int does not carry its sign into the high half.
                res[i]  = Double.longBitsToDouble(((long) ((( b[i*8]&0xff)<<24) + (( b[i*8+1]&0xff)<<16) + 
                        (( b[i*8+2]&0xff)<<8) + (( b[i*8+3]&0xff)<<0)) <<32) +
                        ( ((( b[i*8+4]&0xff)<<24) + (( b[i*8+5]&0xff)<<16) + 
                        (( b[i*8+6]&0xff)<<8) + (( b[i*8+7]&0xff)<<0)) & 0xFFFFFFFFL));
            }
        }else{
            for(int i = 0; i < res.length; i++){
                // In little-endian order, byte 7 of each group is the most significant, so the
                // same build runs with the indices reversed.
                res[i]  = Double.longBitsToDouble(((long) ((( b[i*8+7]&0xff)<<24) + (( b[i*8+6]&0xff)<<16) + 
                        (( b[i*8+5]&0xff)<<8) + (( b[i*8+4]&0xff)<<0)) <<32) +
                        ( ((( b[i*8+3]&0xff)<<24) + (( b[i*8+2]&0xff)<<16) + 
                        (( b[i*8+1]&0xff)<<8) + (( b[i*8+0]&0xff)<<0)) & 0xFFFFFFFFL ));
            }
        }
        
        return res;
    }    
}
