/*
 * Helpers for bit reversal and for taking, or padding out, a fixed number of bytes from byte
 * arrays and Byte collections. Each collection overload turns its input into a byte[] with
 * getPrimitiveArray, calls the array version, and boxes the result back into a Vector, passing on
 * a null result unchanged. FormulaParser exposes reverseBits to formulas as "reverse".
 */
package com.dralelix.sdk.utils;

import java.util.Collection;
import java.util.Vector;

import org.apache.commons.lang3.ArrayUtils;

public class ByteUtils {

    public static long reverseBits(long number) {
        // numBits is the bit length of number: for 6 (binary 110), log2 is about 2.58, which
        // floors to 2, plus 1 gives 3. For 0, Math.log gives negative infinity, the count comes
        // out negative and the loop returns 0.
        int numBits = (int) Math.floor(Math.log(number) / Math.log(2)) + 1;
        return reverseBits(number, numBits);
    }

    public static long reverseBits(double number) {
        // The double overloads truncate toward zero through the cast. They serve formulas, whose
        // input "in" is a double.
        return reverseBits((long) number);
    }

    public static long reverseBits(double number, int numBits) {
        return reverseBits((long) number, numBits);
    }

    public static long reverseBits(long number, int numBits) {
        long reversed = 0;
        for (int i = 0; i < numBits; i++) {
            // Shift binds tighter than &, so this isolates bit i, moves it down to 0 or 1, and
            // places it at position numBits-1-i. With 6 and 3 bits, bit 1 stays at 1 and bit 2
            // moves to 0, giving binary 011, which is 3.
            reversed |= ((number & 1L << i) >> i) << (numBits - 1 - i);
        }
        return reversed;
    }
    // bytes need to be primitive and can't just be cast from Byte to byte...

    public static byte[] getPrimitiveArray(Collection<? extends Byte> array) {
        return ArrayUtils.toPrimitive(array.toArray(new Byte[0]));
    }

    //-----------------------------------------------------------------
// GET SUB PART OF ARRAY
//-----------------------------------------------------------------

    public static byte[] getFirstBytes(byte[] data, int size) {
        // A size larger than the array gives null; a size equal to it gives a full copy.
        if (data.length < size) {
            return null;
        }

        // A negative size passes the length check but makes new byte[] throw
        // NegativeArraySizeException.
        byte[] subArray = new byte[size];
        for (int i = 0; i < size; i++) {
            subArray[i] = data[i];
        }

        return subArray;
    }

    public static byte[] getLastBytes(byte[] data, int size) {
        // Same rule: size must not exceed the length, otherwise null.
        if (data.length < size) {
            return null;
        }

        byte[] subArray = new byte[size];
        // start is the offset of the tail: with length 5 and size 2 it is 3, so indexes 3 and 4
        // are copied.
        int start = data.length - size;
        for (int i = 0; i < size; i++) {
            subArray[i] = data[i + start];
        }

        return subArray;
    }

    public static Vector<Byte> getLastBytes(Collection<? extends Byte> data, int size) {
        byte[] reqSubArray = getLastBytes(getPrimitiveArray(data), size);
        if (reqSubArray == null) {
            return null;
        }

        Vector<Byte> reqSubVector = new Vector<Byte>(reqSubArray.length);
        for (byte item : reqSubArray) {
            reqSubVector.add(item);
        }

        return reqSubVector;
    }

    public static Vector<Byte> getFirstBytes(Collection<? extends Byte> data, int size) {
        byte[] reqSubArray = getFirstBytes(getPrimitiveArray(data), size);
        if (reqSubArray == null) {
            return null;
        }

        Vector<Byte> reqSubVector = new Vector<Byte>(reqSubArray.length);
        for (byte item : reqSubArray) {
            reqSubVector.add(item);
        }

        return reqSubVector;
    }
//-----------------------------------------------------------------
// FILL TO SIZE
//-----------------------------------------------------------------

    public static Vector<Byte> fillToSize(Collection<? extends Byte> data, int desiredSize,
                                          Byte fillData, boolean addToFront) {
        byte[] reqSubArray = fillToSize(getPrimitiveArray(data), desiredSize, fillData, addToFront);
        if (reqSubArray == null) {
            return null;
        }

        Vector<Byte> reqSubVector = new Vector<Byte>(reqSubArray.length);
        for (byte item : reqSubArray) {
            reqSubVector.add(item);
        }

        return reqSubVector;
    }

    public static byte[] fillToSize(byte[] data, int desiredSize,
                                    Byte fillData, boolean addToFront) {
        if (data.length > desiredSize) {
            return null;
        } else if (data.length == desiredSize) {
            // Equal length returns the same array instance, not a copy, so later writes to it
            // affect the caller's data.
            return data;
        }

        byte[] subArray = new byte[desiredSize];
        // With data {A,B} and desiredSize 4, padding at the front gives fill,fill,A,B and padding
        // at the back gives A,B,fill,fill. fillData is unboxed for each padded slot, so a null
        // fillData throws NullPointerException whenever padding is needed.
        int emptyData = desiredSize - data.length;
        if (addToFront) {
            for (int i = 0; i < desiredSize; i++) {
                if (i < emptyData) {
                    subArray[i] = fillData;
                } else {
                    subArray[i] = data[i - emptyData];
                }
            }
        } else {
            for (int i = 0; i < desiredSize; i++) {
                if (i < data.length) {
                    subArray[i] = data[i];
                } else {
                    subArray[i] = fillData;
                }
            }
        }

        return subArray;
    }

}
