/*
 * Parses CAN database text into messages and signals, tracks which messages are selected, and
 * decodes signal values from received frames. canDbReader is a singleton that turns each raw
 * resource field into a CANdb. CANdb splits the file text on message headers and hands each chunk
 * to CANMessage, which parses its header line and its SG_ lines into CANSignal objects. Selecting
 * a signal name marks every message that contains it. InputCanMessage then takes the signals of
 * the selected messages whose id matches a received frame, from the database held by
 * IncomingMessages, and decodes each one with computeSignalValue.
 */
package belvanor.bluedash.SDK;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CANEntities {
	/**
	 * One decoded signal reading; the value and timestamp are stored exactly as the caller passes
	 * them.
	 */
	public static class CANData{
		private String name_;
		private double value_;
		long timestamp;
		
		public CANData(String name, double value, long time){
			name_ = name;
			value_ = value;
			timestamp = time;
		}
		
		/**
		 * 
		 * @return a string object containing the CAN Signal name
		 */
		public String getName(){
			return name_;
		}
		/**
		 * 
		 * @return a double object containing the value of the Signal
		 */
		public double getValue(){
			return value_;	
		}
		
		/**
		 * 
		 * @return a long value containing the epoch timestamp of the Signal Computation
		 */
		public long getTimestamp(){
			return timestamp;
		}
	}
	
	/**
	 * One parsed database file. The selected flag gates every getSelected query, so messages
	 * flagged one by one are reported only while this flag is also set.
	 */
	static class CANdb{
		
		private String dbcFileContent;
		private byte[] dbcFileData = null;
		/**
		 * Messages are kept in the order they appear in the file.
		 */
		private List<CANMessage> messageList = new ArrayList<CANMessage>();
		private String dbFileName;
		private boolean selected;
		
		/**
		 * Reads the whole stream into a buffer, then splits it into message
		 * chunks.
		 */
		void readDb(String fileName, InputStream dbFile){
			
			dbFileName = fileName;
			try{
				ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int count;
				// Reads in 4096-byte chunks until read returns -1, so the buffer holds the
				// complete stream.
				while((count = dbFile.read(chunk)) != -1){
					fileBuffer.write(chunk, 0, count);
				}
				dbcFileData = fileBuffer.toByteArray();
				dbFile.close();
			}
			catch(Exception e){
				
			}
			dbcFileContent = new String(dbcFileData);
			
			// Splitting on a newline followed by "BO_ " makes each chunk after the first start
			// with a header line without the keyword, e.g. "256 EngineData: 8 ECU". Text after the
			// last message stays in its chunk, but only its SG_ lines are parsed.
			String[] messages = dbcFileContent.split("\nBO_ ");
			
			
			for(String message : messages){
				// Chunks starting with "VERSION" are skipped rather than parsed. The file header
				// before the first message is one such chunk.
				if(!message.trim().startsWith("VERSION")){
					CANMessage newMessage = new CANMessage();
					newMessage.readMessage(message);
					messageList.add(newMessage);
				}
			}
		}
		
		String getDbFileName(){
			return dbFileName;
		}
		
		/**
		 * Lists names across all messages in file order; a name that occurs in two messages is
		 * listed twice.
		 */
		String[] getSignalsNames(){
			List<String> signalsName = new ArrayList<String>();
			
			for(CANMessage message : messageList){
				CANSignal[] signals = message.getSignals();
				
				for(CANSignal signal : signals){
					signalsName.add(signal.getName());
				}
			}
			
			return signalsName.toArray(new String[0]);
		}
		
		boolean isSelected(){
			return selected;
		}
		
		/**
		 * The database flag is set even when no message contains the name, so isSelected can be
		 * true while getSelectedMessages is empty. Selections accumulate until
		 * resetMessageSelection.
		 */
		void selectMessage(String signalName){
			selected = true;
			for(CANMessage message : messageList){
				message.select(signalName);
			}
		}
		
		/**
		 * Same as the single-argument form, but only messages whose id equals msgId are asked to
		 * select the name.
		 */
		void selectMessage(String signalName, long msgId){
			selected = true;
			for(CANMessage message : messageList){
				if(message.getId() == msgId){
					message.select(signalName);					
				}
			}
		}
		
		void resetMessageSelection(){
			selected = false;
			for(CANMessage message : messageList){
				message.deselect();
			}
		}
		
		CANMessage[] getSelectedMessages(){
			List<CANMessage> selectedMessages = new ArrayList<CANMessage>();
			if(selected){
				for(CANMessage message : messageList){
					if(message.isSelected()){
						selectedMessages.add(message);
					}
				}
			}
			return selectedMessages.toArray(new CANMessage[0]);
		}
		
		int getSelectedMessagesQuantity(){
			int selectedMessagesQuantity = 0;
			if(selected){
					for(CANMessage message : messageList){
					if(message.isSelected()){
						selectedMessagesQuantity++;
					}
				}
			}
			return selectedMessagesQuantity;
		}
		
		/**
		 * When the database is not selected this returns a one-element array holding 0. When it is
		 * selected but no message is flagged, it returns an empty array.
		 */
		long[] getSelectedMessagesIDs(){
			if(selected){
				List<Long> selectedMessagesIds = new ArrayList<Long>();
				for(CANMessage message : messageList){
					if(message.isSelected()){
						selectedMessagesIds.add(message.getId());
					}
				}
				return buildIntArray(selectedMessagesIds);
			}
			return new long[]{0};
		}
		/**
		 * Unboxes the ids into a primitive array, keeping their order.
		 */
		private long[] buildIntArray(List<Long> integers) {
		    long[] ints = new long[integers.size()];
		    int i = 0;
		    for (long n : integers) {
		        ints[i++] = n;
		    }
		    return ints;
		}
	}
	
	static class CANMessage{
		private long id;
		private int dlc;
		private String name;
		private String txNode;
		private String messageString;
		private List<CANSignal> signalList = new ArrayList<CANSignal>();
		/**
		 * Set by select when a signal name matches, cleared only by deselect.
		 */
		private boolean selected;
		
		long getId(){
			return id;
		}
		
		int getDlc(){
			return dlc;
		}
		
		String getName(){
			return name;
		}
		
		String getTxNode(){
			return txNode;
		}
		
		String getMessageString(){
			return messageString;
		}
		
		/**
		 * Each call builds a new array, but the CANSignal objects in it are the ones held by this
		 * message.
		 */
		CANSignal[] getSignals(){
			return signalList.toArray(new CANSignal[0]);
		}
		
		String[] getSignalsNames(){
			List<String> signalsName = new ArrayList<String>();
			
			for(CANSignal signal : signalList){
				signalsName.add(signal.getName());
			}
			
			return signalsName.toArray(new String[0]);			
		}
		
		boolean isSelected(){
			return selected;
		}
		
		/**
		 * The first line has the form "id name: dlc txNode". For example "256 EngineData: 8 ECU"
		 * gives id 256, name EngineData, dlc 8 and txNode ECU. Every later line starting with "SG_"
		 * is parsed as a signal.
		 */
		void readMessage(String message){
			messageString = message;
			String[] splittedMessage = message.split("\n");
			
			// Strips "\r" from every line so that files with CRLF line endings parse like LF
			// files.
			splittedMessage = removeFromStringArray(splittedMessage, "\r");
			
			// The header is split on single spaces, so tokens 0 to 3 are id, name with colon, dlc
			// and transmitting node; extra spaces between fields would shift them.
			String[] splittedSignal = splittedMessage[0].split(" ");
			
			long readID = Long.parseLong(splittedSignal[0]);
			this.id = readID;
			this.name = splittedSignal[1].replace(":", "");
			this.dlc = Integer.parseInt(splittedSignal[2]);
			this.txNode = splittedSignal[3];
			
			// The header line is included in this loop, but it never starts with SG_.
			for(String signal : splittedMessage){
				if(signal.trim().startsWith("SG_")){
					CANSignal newSignal = new CANSignal();
					newSignal.readSignal(signal);
					signalList.add(newSignal);
				}
			}
		}
		
		/**
		 * Works in place and returns the same array; j always equals i, so no element is dropped.
		 */
		private String[] removeFromStringArray(String[] stringArray, String str){
			int j = 0;     // the position in result array
			for (int i = 0; i < stringArray.length; i++)
			{
				// every occurrence of the searched string is removed from each element
				stringArray[j++] = stringArray[i].replace(str, "");
			}
			return stringArray;
		}
		
		/**
		 * A call whose name matches no signal leaves the flag as it was; it never clears it.
		 */
		void select(String signalName){
			for(CANSignal signal : signalList){
				if(signal.getName().equals(signalName)){
					this.selected = true;
				}
			}
		}
		
		void deselect(){
			this.selected = false;

		}
	}
	
	static class CANSignal{
		private String name;
		private String formatType;
		private int startBit;
		private int bitLenght;
		private float offset;
		private float min;
		private float max;
		private float factor;
		private String description;
		private String[] splittedSignal;
		/**
		 * Changed only through setSelected; selecting the owning message does not touch it.
		 */
		private boolean selected;
		
		int getBitLenght(){ 
			return bitLenght; 
		}
		
		String getDescription(){
			return description; 
		}
		
		float getFactor(){ 
			return factor; 
		}
		
		String getFormatType(){ 
			return formatType; 
		}
		
		float getMax(){ 
			return max; 
		}
		
		float getMin(){ 
			return min; 
		}
		
		String getName(){ 
			return name; 
		}
		
		float getOffset(){ 
			return offset; 
		}
		
		boolean getSelected(){ 
			return selected; 
		}
		
		int getStartBit(){ 
			return startBit; 
		}
		
		void readSignal(String signal){
			// The token indices assume exactly one space before SG_ and single spaces after it.
			// For " SG_ Speed : 24|16@1+ (0.125,0) [0|8031.875] "rpm" X" this gives token 2 =
			// Speed, token 4 = 24|16@1+, token 5 = (0.125,0), token 6 = [0|8031.875] and token 7 =
			// "rpm".
			splittedSignal = signal.split(" ");
			this.name = splittedSignal[2];
			String[] splittedBitsInfo = splittedSignal[4].split("@");
			// The format is the text after @, e.g. "1+": a leading 0 marks big-endian (Motorola)
			// layout, and the trailing sign marks unsigned (+) or signed (-).
			formatType = splittedBitsInfo[1];
			
			splittedBitsInfo = splittedBitsInfo[0].split("\\|");
			startBit = Integer.parseInt(splittedBitsInfo[0]);
			bitLenght = Integer.parseInt(splittedBitsInfo[1]);
			
			// Moves a big-endian start bit from the most significant bit to the least significant
			// one. For start 7 and length 16: 15 decrements run 6..0, then -1, which jumps by 16
			// to 15, then continue 14..8. The result is 8, which is bit 0 of byte 1.
			if(formatType.equals("0+") || formatType.equals("0-")){
				for(int i = 0; i<(bitLenght-1); i++ ){
					startBit--;
					
					if(((startBit   + 1) % 8) == 0 ){
						startBit += 16;
					}
				}
			}	
			
			// For "(0.125,0)" the parentheses are stripped, giving factor 0.125 and offset 0.
			String[] conversionFactors = splittedSignal[5].split(",");
			conversionFactors[0] = conversionFactors[0].replace("(", "");
			conversionFactors[1] = conversionFactors[1].replace(")", "");
			factor = Float.parseFloat(conversionFactors[0]);
			offset = Float.parseFloat(conversionFactors[1]);
			
			// For "[0|8031.875]" the brackets are stripped, giving min 0 and max 8031.875.
			String[] minAndMax = splittedSignal[6].split("\\|");
			minAndMax[0] = minAndMax[0].replace("[", "");
			minAndMax[1] = minAndMax[1].replace("]", "");
			min = Float.parseFloat(minAndMax[0]);
			max = Float.parseFloat(minAndMax[1]);
			description = splittedSignal[7].replace("\"", "");
		}
		
		void setSelected(boolean select){
			this.selected = select;
		}
	}
	
	/**
	 * A received frame: bytes 0 to 3 are the big-endian id, byte 4 is the dlc and every later byte
	 * is payload.
	 */
	static class InputCanMessage{
		ByteArray canMessageBody;
		ByteArray canMessagePayload;
		int dlc;
		int id;
		List<CANSignal> signalsToRead;
		
		public InputCanMessage(byte[] message, int messageLenght){
			signalsToRead = new ArrayList<CANSignal>();
			
			canMessageBody = new ByteArray(messageLenght);
			
			for(byte udpByte : message){
				canMessageBody.add(udpByte);
			}
			// Frames shorter than 5 bytes keep id and dlc at 0, an empty payload and no signals to
			// read.
			if(canMessageBody.length() < 5){
				canMessagePayload = new ByteArray(0);
				return;
			}
			// The dlc is read before setPayload, which sizes the payload from it; the id is set
			// before setSignalsToRead, which matches on it.
			setDlc();
			setId();
			setPayload();
			setSignalsToRead();
		}
		
		/**
		 * Returns raw * factor + offset. The raw value is assembled one bit at a time, least
		 * significant bit first, starting at the signal's stored start bit.
		 */
		double computeSignalValue(CANSignal signalToCompute){
			String endianness;
			
			//get endianness
			int startBit;
			if(signalToCompute.getFormatType().equals("0+") || signalToCompute.getFormatType().equals("0-")){
				//motorola = big endian;
				endianness = "motorola";
				// Both layouts use the same bit offset within the starting byte; they differ only
				// in the direction the byte index moves.
				startBit = signalToCompute.getStartBit() % 8;
			}
			else{
				//intel = little endian;
				endianness = "intel";
				startBit = signalToCompute.getStartBit() % 8;
			}
			//move to correct byte in payload
			long decimalValue = 0;
			// Example: start bit 12 selects payload byte 1 and bit 4 within it.
			int currentByteIndex = signalToCompute.getStartBit() / 8;

			//interpret data (endianness, bit lenght * factor + offset)	
			for(int currentBit = 0; currentBit<signalToCompute.getBitLenght(); currentBit++){
				// At each byte boundary after the first bit, big-endian signals move to the
				// previous byte and little-endian signals to the next one, starting again at bit
				// 0.
				if(startBit % 8 == 0 && currentBit != 0){
					if(endianness == "motorola"){
						currentByteIndex--;
					}
					else{
						currentByteIndex++;
					}
					startBit = 0;
				}

				// Bits that would lie outside the payload end the loop; the value keeps only the
				// bits read so far.
				if(currentByteIndex < 0 || currentByteIndex >= canMessagePayload.length()){
					break;
				}

				// Bits are summed as an unsigned value; signed signals are sign-extended afterwards.
				decimalValue = (long) (decimalValue + getBit(canMessagePayload.byteAt(currentByteIndex), startBit) * Math.pow(2, currentBit));
				startBit++;
			}

			int bitLenght = signalToCompute.getBitLenght();
			// Sign extension for signed formats. For length 8 and raw 240 (0xF0), bit 7 is set, so
			// the result is 240 - 256 = -16.
			if(signalToCompute.getFormatType().endsWith("-") && bitLenght > 0 && bitLenght < 64
					&& ((decimalValue >> (bitLenght - 1)) & 1L) == 1L){
				decimalValue -= (1L << bitLenght);
			}

			// Example: raw 100 with factor 0.5 and offset 10 gives 60.0.
			double value = decimalValue * signalToCompute.getFactor() + signalToCompute.getOffset();
			
			return value;
		}
		
		private void setDlc(){
			// The dlc byte is stored as a signed byte, so values above 127 become negative here.
			dlc = canMessageBody.byteAt(4);
		}
		
		private void setId(){
			byte[] messageID = {canMessageBody.byteAt(0),
					canMessageBody.byteAt(1),
					canMessageBody.byteAt(2),
					canMessageBody.byteAt(3)};

			// Big-endian: bytes 00 00 01 00 give id 256.
			id = ((messageID[0] & 0xFF) << 24) |
					((messageID[1] & 0xFF) << 16) |
					((messageID[2] & 0xFF) << 8) |
					((messageID[3] & 0xFF) << 0);
		}
		
		private void setPayload(){
			// Keeps the size argument non-negative when the signed dlc byte is negative.
			canMessagePayload = new ByteArray(Math.max(dlc, 0));

			//create payload
			for(int index = 5; index<canMessageBody.length(); index++){
				canMessagePayload.add(canMessageBody.byteAt(index));
			}
		}
		
		private void setSignalsToRead(){
			// No database is selected, so the frame is left with no signals to decode.
			if(IncomingMessages.selectedDB == null){
				return;
			}
			for(CANMessage message : IncomingMessages.selectedDB.getSelectedMessages()){
				// Every signal of each selected message with this frame's id is added; if two such
				// messages match, both sets are added.
				if(message.getId() == id){
						for(CANSignal signal : message.getSignals()){
							signalsToRead.add(signal);
						}
				}
			}
		}
		
		/**
		 * Method to get a bit value from a byte without using BigInteger
		 * @param octet 8 bit integer (byte) corresponding to the signed byte
		 * @param position position of the concerned bit in the byte
		 * @apiNote position must be between 0 and 7
		 * @return 0 or 1 depending on the bit value
		 */
		private int getBit(byte octet, int position){

			int bitValue = 0b0;

			switch(position){
			case 0:{bitValue = octet & 0b00000001; break;}
			case 1:{bitValue = octet & 0b00000010; break;}
			case 2:{bitValue = octet & 0b00000100; break;}
			case 3:{bitValue = octet & 0b00001000; break;}
			case 4:{bitValue = octet & 0b00010000; break;}
			case 5:{bitValue = octet & 0b00100000; break;}
			case 6:{bitValue = octet & 0b01000000; break;}
			case 7:{bitValue = octet & 0b10000000; break;}		
			}

			// The mask leaves the bit in its place (bit 7 gives 0x80), so any nonzero result means
			// the bit is set. A position outside 0 to 7 matches no case and yields 0.
			if(bitValue != 0){
				return 1;
			}else{
				return 0;
			}
		}
	}
	
	/**
	 * Process-wide singleton holding every parsed database. It is created on first getDatabase and
	 * dropped by deleteDatabase, after which the next call builds an empty one.
	 */
	public static class canDbReader{
		private static canDbReader database;
		private List<CANdb> dbList = new ArrayList<CANdb>();
		private Context mainContext;
		private Field[] fields;
		private HashMap<String, Integer> resources;

		public static void deleteDatabase(){
			database = null;
		}
		
		public static canDbReader getDatabase(){
			if(database == null){
				database = new canDbReader();
			}
			return database;
		}
		
		/**
		 * registerMainContext must be called first, because each file is opened through
		 * mainContext. A file whose read throws is left out of dbList. Calling this again appends
		 * another copy of each database, and getDbc returns the earliest one.
		 */
		public void loadDatabase(Field[] rawFields){
			fields = rawFields;
			String[] dbFiles = getDbFiles();
			InputStream inputstream = null;
		
			for (String file : dbFiles) {
				CANdb can = new CANdb();
				try{
					// Always true here, since dbFiles are exactly the keys of resources.
					if(resources.containsKey(file)){
						inputstream = mainContext.getResources().openRawResource(resources.get(file));	
					}
					can.readDb(file, inputstream);
					dbList.add(can);
				}
				catch(Exception ex){
					
				}
			}
		}
		
		public void registerMainContext(Context context){
			mainContext = context;
		}
		
		/**
		 * Rebuilds the map on each call. Every field except obdiitable is treated as a database
		 * resource, keyed by field name and mapped to its static int value.
		 */
		public String[] getDbFiles(){
			
			resources = null;
			resources = new HashMap<String, Integer>();
			
			for (Field field:fields){
	            try {
	            	
	            	if(!field.getName().equals("obdiitable")){
		                resources.put(field.getName(),field.getInt(null));
		               
	            	}
	            } catch (IllegalArgumentException e) {
	                // Fields that cannot be read as a static int are skipped.
	                continue;
	            } catch (IllegalAccessException e) {
	                continue;
	            } 
	        } 
				
			// The order follows HashMap key iteration and is not the order of the fields.
			return resources.keySet().toArray(new String[0]);
		}
		
		/**
		 * Gathers names from every loaded database whose file name matches, so duplicate loads
		 * repeat names.
		 */
		public String[] getDbcSignalsName(String dbFileName){
			List<String> signalsNames = new ArrayList<String>();
			String[] names;
			
			for(CANdb can : dbList){
				if(can.getDbFileName().equals(dbFileName)){
					 names = can.getSignalsNames();
					
					for(String name : names){
						signalsNames.add(name);
					}
				}
			}
			
			return signalsNames.toArray(new String[0]);
		}
		
		public CANdb getDbc(String dbFileName){
			for(CANdb can : dbList){
				if(can.getDbFileName().equals(dbFileName)){
					return can;
				}
			}
			return null;
		}
		
		/**
		 * Returns the first database whose flag is set, or null if none is set.
		 */
		public CANdb getSelectedDbc(){
			for(CANdb can : dbList){
				if(can.isSelected()){
					return can;
				}
			}
			return null;
		}
		
		/**
		 * Clears the selections but keeps the loaded databases.
		 */
		public void resetAll(){
			for(CANdb db : dbList){
				db.resetMessageSelection();
			}
		}
	}
}
