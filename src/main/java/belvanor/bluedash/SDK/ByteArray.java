package belvanor.bluedash.SDK;

/**
 * @brief Class for byte array manipulation 
 */
public class ByteArray {
	//The maximum dimension of the strucure
	private int maxLength;
	/**
	 * length counts bytes stored by add; the backing array always has maxLength slots.
	 */
	private int length;
	private byte[] array;
	//The constructor
	public ByteArray(int dimension){
		array = new byte[dimension];
		length = 0;
		maxLength = dimension;
	}
	/**
	 * @brief Constructor of the ByteArray 
	 * @param array input
	 */
	public ByteArray(byte[] array){
		this.array = new byte[array.length];
		this.length = 0;	
		this.maxLength = array.length;
		for(byte currentByte : array){
			this.add(currentByte);
		}
	}
	/**
	 * @brief Method for adding a byte to the array
	 * @param toAdd
	 */
	public void add(byte toAdd){
		// Bytes beyond capacity are ignored silently.
		if(length<maxLength){
			array[length]=toAdd;
			length++;
		}else{
			return;
		}
	}
	//Method for  getting the byte at a certain position
	/**
	 * @brief Method for getting the byte at a certain position
	 * @param position
	 * @return byteAt specified position
	 */
	public byte byteAt(int position){
		// Reads the backing array directly, so positions past length return unwritten zero bytes.
		return array[position];
	}
	//get a certain starting from a position to the end
	/**
	 * @brief Method for getting a suffix of a byte
	 * @param positionFrom starting position
	 * @return
	 */
	public byte[] getSuffix(int positionFrom){
		byte[] suffix = new byte[maxLength-positionFrom];
		int count = 0;
		for(byte currentByte : array){
			if(count>=positionFrom){
				suffix[count-positionFrom] = array[count];
			}
			count++;
		}
		return suffix;
	}
	//Method for getting the length	
	/**
	 * @brief Method for getting the length of the bytearray
	 * @return length of the array
	 */
	public int length(){
		return length;
	}

	/**
	 * @brief Method for searching a  certain byte 
	 * @param toSearch the byte to be searched for
	 * @return the firstime of the element found
	 */
	public int searchForPosition(byte toSearch){
		// Scans every slot, unused ones included. Returns maxLength+1 when the byte is absent;
		// with capacity 10 that is 11.
		int count = 0;
		for(byte currentByte : array){
			if(currentByte==toSearch){
				return count;
			}
			count++;
		}
		//Se non trova il byte si esce con l'intero maxLength+1
		return maxLength+1;
	}
	/**
	 * @brief Method for converting the byteArray to a byte[]
	 * @return the underlying array
	 */
	//method for getting the byteArray as a byte[]
	public byte[] toByteArray(){
		// Returns the backing array itself at full capacity, not trimmed to length.
		return this.array;
	}
	/**
	 * @brief Method for writng at a given byte in a certain position
	 * @param toWrite Byte to save on
	 * @param position Position to save move to
	 */
	//method for writing a byte at a certain position
	public void writeByteInPos(byte toWrite,int position){
		// Does not change length.
		array[position] = toWrite;
	}
	//method for checking if all the bytes are 0x00
	public boolean isZero(){
		for(byte currentByte:array){
			if(currentByte!=0x00){
				return false;
			}
		}
		return true;
	}
}
