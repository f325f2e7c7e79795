/*
 * Decodes packets received from the device into typed readings and holds them in static FIFO
 * queues that callers drain with the is...Present and get... pairs. parse copies the packet body
 * into belvanorPacket and, for data packets, runs six section parsers in a fixed order: CAN, OBD,
 * K-line RLI, K-line DTC, digital, analog. The body repeats a length byte followed by that many
 * bytes for each section, after a leading command id. Each parser finds its own length byte by
 * adding up the lengths that the parsers before it stored in static fields, so the order of calls
 * is required. The ack helpers read single fields straight from a raw buffer and share no state
 * with the parser.
 */
package belvanor.bluedash.SDK;

import android.util.Log;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IncomingMessages extends OutgoingMessages {
	/**
	 * Section bodies and their declared lengths from the last parsed packet stay set between
	 * calls, so a parser that returns before reading its length byte leaves the previous packet's
	 * value in place for the later offset sums.
	 */
	private static ByteArray ANALOGICPayload;
	private static ByteArray DIGITALPayload;
	private static ByteArray KDTCPayload;
	private static ByteArray KRLIPayload;
	private static ByteArray OBDPayload;
	private static int analogicPayloadLength;
	private static ByteArray canPayload;
	private static int canPayloadLength;
	private static int digitalPayloadLength;
	private static int kdtcPayloadLength;
	private static int krliPayloadLength;
	/**
	 * Cached CAN message count; parseCanMessages resets it to 0 before recounting, so the count
	 * from the previous packet is not reused.
	 */
	private static int messageQty;
	private static int obdPayloadLength;
	/**
	 * Body of the current packet: byte 0 is the command id and byte 1 the CAN section length.
	 */
	private static ByteArray belvanorPacket;
	/**
	 * Keyed by system id and read through getData and isByteArray; clearData empties it.
	 */
	private static HashMap<String, Object> data = new HashMap<>();
	/**
	 * FIFO queues filled by the parsers. Each get method removes the head, and ArrayList.remove(0)
	 * throws IndexOutOfBoundsException on an empty list, so the matching is...Present method
	 * should be checked first.
	 */
	private static List<OBDEntities.OBDData> obdData = new ArrayList<>();
	private static List<CANEntities.CANData> canData = new ArrayList<>();
	private static List<KLineEntities.KRLIData> kRliData = new ArrayList<>();
	private static List<KLineEntities.KDtcdData> kdtcData = new ArrayList<>();
	private static List<KLineEntities.AnalogData> AnalogData = new ArrayList<>();
	private static List<KLineEntities.DigitalData> DigitalData = new ArrayList<>();
	/**
	 * Read once when the class loads and refreshed by loadDatabase at the start of each parse that
	 * gets past the header check.
	 */
	static CANEntities.CANdb selectedDB = CANEntities.canDbReader.getDatabase().getSelectedDbc();
	
	public static void clearData() {
		data.clear();
	}
	
	public static Object getData(String systemId) {
		return data.get(systemId);
	}
	
	/**
	 * Compares the runtime class name, so any class whose name contains ByteArray counts. The key
	 * must be present, because a missing key gives null and getClass then throws
	 * NullPointerException.
	 */
	static boolean isByteArray(String systemId) {
		if (data.get(systemId).getClass().toString().contains("ByteArray")) {
			return true;
		} else {
			return false;
		}
	}
	
	static void addAnalogicData(KLineEntities.AnalogData analogData) {
		AnalogData.add(analogData);
	}
	
	public static KLineEntities.AnalogData getAnalogicData() {
		return AnalogData.remove(0);
	}
	
	public static boolean isAnalogicDataPresent() {
		return !AnalogData.isEmpty();
	}
	
	static void addDigitalData(KLineEntities.DigitalData digitalData) {
		DigitalData.add(digitalData);
	}
	
	public static KLineEntities.DigitalData getDigitalData() {
		return DigitalData.remove(0);
	}
	
	public static boolean isDigitalDataPresent() {
		return !DigitalData.isEmpty();
	}
	
	static void addKDTCData(KLineEntities.KDtcdData kDtcData) {
		kdtcData.add(kDtcData);
	}
	
	public static KLineEntities.KDtcdData getKDTCData() {
		return kdtcData.remove(0);
	}
	
	public static boolean isKDTCDataPresent() {
		return !kdtcData.isEmpty();
	}
	
	static void addKRLIData(KLineEntities.KRLIData kRliData) {
		IncomingMessages.kRliData.add(kRliData);
	}
	
	public static KLineEntities.KRLIData getKRLIData() {
		return kRliData.remove(0);
	}
	
	public static boolean isKRLIDataPresent() {
		return !kRliData.isEmpty();
	}
	
	static void addObdData(OBDEntities.OBDData obdData) {
		IncomingMessages.obdData.add(obdData);
	}
	
	public static OBDEntities.OBDData getObdData() {
		return obdData.remove(0);
	}
	
	public static boolean isObdDataPresent() {
		return !obdData.isEmpty();
	}
	
	static void addCanData(CANEntities.CANData canData) {
		IncomingMessages.canData.add(canData);
	}
	
	public static CANEntities.CANData getCanData() {
		return canData.remove(0);
	}
	
	public static boolean isCanDataPresent() {
		return !canData.isEmpty();
	}
	
	/**
	 * Both bounds are inclusive, so the result has end - start + 1 bytes; for example, start 0 and
	 * end 12 give 13 bytes. With no CAN payload loaded, the array comes back zero-filled at that
	 * size.
	 */
	private static byte[] getCanMessageArray(int start, int end) {
		if (end <= start) {
			throw new InvalidParameterException(
					"Parameter end must be greater than parameter start");
		}
		byte[] msg = new byte[end - start + 1];
		if (canPayload != null) {
			int j = 0;
			for (int i = start; i <= end; i++) {
				msg[j] = canPayload.byteAt(i);
				j++;
			}
			return msg;
		} else {
			return msg;
		}
	}
	
	/**
	 * Returns the cached count when it is positive and otherwise counts from canPayload. A
	 * negative DLC byte, or a declared length of 4 or less, gives 0.
	 */
	private static int getCanMessagesQty() {
		
		if (messageQty > 0) {
			return messageQty;
		}
		int index, dlc;
		int qty = 0;
		if (canPayloadLength > 0) {
			// the first message's DLC sets the stride for all messages
			index = 4;
			if (index > canPayloadLength) {
				return 0;
			}
			dlc = canPayload.byteAt(index);
			if (dlc < 0) {
				return 0;
			}
			
			// Example: DLC 8 and a 26-byte payload visit index 4 and 17, giving 2 messages.
			while (index < canPayloadLength) {
				qty++;
				index = index + 5 + dlc;
			}
		}
		return qty;
	}
	
	/**
	 * The loop copies indices 2 through 2 + length inclusive, so canPayload holds length + 1
	 * bytes. A length byte above 127 reads as negative; like a length that runs past the buffer,
	 * it leaves an empty payload with length 0.
	 */
	private static void getCanPayload() {
		byte[] paylArray = belvanorPacket.toByteArray();
		if (paylArray.length < 2) {
			canPayloadLength = 0;
			canPayload = new ByteArray(0);
			return;
		}
		canPayloadLength = paylArray[1];// first byte after command id in belvanor
										// packet
		if (canPayloadLength < 0 || 2 + canPayloadLength >= paylArray.length) {
			canPayloadLength = 0;
			canPayload = new ByteArray(0);
			return;
		}
		canPayload = new ByteArray(canPayloadLength);
		for (int i = 2; i <= 2 + canPayloadLength; i++) {
			canPayload.add(paylArray[i]);
		}
	}

	/**
	 * The analog length byte sits at index 6 plus the five earlier section lengths, for example
	 * index 6 when every earlier section is empty. Unlike the other sections, the check here lets
	 * the payload end exactly at the last byte of the packet. Only an 8-byte payload is queued, as
	 * four byte pairs in constructor order.
	 */
	private static void parseAnalogicDataMessages() {
		if (BluetoothManager.debug)
			Log.d("MESSAGEPARSER -> PARSEKCDATAMESSAGES()",
					"PARSEKCDATAMESSAGES()");
		byte[] remainingPayload = belvanorPacket.toByteArray();
		int position = 1 + canPayloadLength
				+ 1 + obdPayloadLength
				+ 1 + krliPayloadLength
				+ 1 + kdtcPayloadLength
				+ 1 + digitalPayloadLength;
		position++;
		int PayLoadLenhtPos = position;
		if (PayLoadLenhtPos >= remainingPayload.length) {
			return;
		}
		analogicPayloadLength = remainingPayload[PayLoadLenhtPos];

		position++;
		if (analogicPayloadLength < 0
				|| position + analogicPayloadLength > remainingPayload.length) {
			return;
		}
		ANALOGICPayload = new ByteArray(analogicPayloadLength);
		byte item;
		for (int j = 0; j < analogicPayloadLength; j++) {
			item = remainingPayload[position + j];
			ANALOGICPayload.add(item);
		}
		
		if (analogicPayloadLength == 8) {
			addAnalogicData(new KLineEntities.AnalogData(
					ANALOGICPayload.byteAt(0), ANALOGICPayload.byteAt(1),
					ANALOGICPayload.byteAt(2), ANALOGICPayload.byteAt(3),
					ANALOGICPayload.byteAt(4), ANALOGICPayload.byteAt(5),
					ANALOGICPayload.byteAt(6), ANALOGICPayload.byteAt(7),
					System.currentTimeMillis()));
		}
	}

	/**
	 * The digital length byte sits at index 5 plus the four earlier section lengths. Only a
	 * payload of exactly 1 byte is queued as DigitalData.
	 */
	private static void parseDigitalDataMessages(){
		byte[] remainingPayload = belvanorPacket.toByteArray();
		int position = 1 + canPayloadLength
				+ 1 + obdPayloadLength
				+ 1 + krliPayloadLength
				+ 1 + kdtcPayloadLength;
		position++;
		int PayLoadLenhtPos = position;
		if (PayLoadLenhtPos >= remainingPayload.length) {
			return;
		}
		digitalPayloadLength = remainingPayload[PayLoadLenhtPos];

		if(BluetoothManager.debug)Log.d("AAAAAA"," digitalPayloadLength: "+digitalPayloadLength);
		position++;
		if (digitalPayloadLength < 0
				|| position + digitalPayloadLength >= remainingPayload.length) {
			return;
		}
		DIGITALPayload = new ByteArray(digitalPayloadLength);
		byte item;
		for (int j = 0; j < digitalPayloadLength; j++) {
			item = remainingPayload[position + j];
			DIGITALPayload.add(item);
		}
		
		if (digitalPayloadLength == 1) {
			addDigitalData(new KLineEntities.DigitalData(
					DIGITALPayload.byteAt(0), System.currentTimeMillis()));
		}
	}

	/**
	 * The DTC length byte sits at index 4 plus the CAN, OBD and RLI lengths.
	 */
	private static void parseKDTCMessages() {
		if (BluetoothManager.debug)
			Log.d("MESSAGEPARSER -> PARSEKDTCMESSAGES()",
					"PARSEKDTCMESSAGES()");
		byte[] remainingPayload = belvanorPacket.toByteArray();
		int position = 1 + canPayloadLength
				+ 1 + obdPayloadLength
				+ 1 + krliPayloadLength;
		position++;
		int PayLoadLenhtPos = position;
		if (PayLoadLenhtPos >= remainingPayload.length) {
			return;
		}
		kdtcPayloadLength = remainingPayload[PayLoadLenhtPos];

		if(BluetoothManager.debug)Log.d("AAAAAA"," kdtcPayloadLength: "+kdtcPayloadLength);
		position++;
		if (kdtcPayloadLength < 0
				|| position + kdtcPayloadLength >= remainingPayload.length) {
			return;
		}
		KDTCPayload = new ByteArray(kdtcPayloadLength);
		byte item;
		for (int j = 0; j < kdtcPayloadLength; j++) {
			item = remainingPayload[position + j];
			KDTCPayload.add(item);
			if(BluetoothManager.debug)Log.d("AAAAAA"," KDTCPayload: "+item);
		}
		// Reads records of STD_DTC_DATA_LNT bytes (two code bytes, then status) and drops a
		// trailing partial record. For example, a 7-byte payload yields records at 0 and 3, then
		// stops at 6 because 6 + 3 > 7.
		int index = 0;
		while (index < kdtcPayloadLength) {
			if (index + KLineEntities.STD_DTC_DATA_LNT > kdtcPayloadLength) {
				break;
			}
			byte dtcCode1 = KDTCPayload.byteAt(index);
			index++;
			byte dtcCode2 = KDTCPayload.byteAt(index);
			index++;
			byte status = KDTCPayload.byteAt(index);
			index++;
			addKDTCData(new KLineEntities.KDtcdData(dtcCode1, dtcCode2,
					status, System.currentTimeMillis()));
		}
	}

	/**
	 * The RLI length byte sits at index 3 plus the CAN and OBD lengths.
	 */
	private static void parseKlineMessages() {
		if (BluetoothManager.debug)
			Log.d("MESSAGEPARSER -> PARSEKLINEMESSAGES()",
					"PARSEKLINEMESSAGES()");
		byte[] remainingPayload = belvanorPacket.toByteArray();
		int position = 1 + canPayloadLength
				+ 1 + obdPayloadLength;
		position++;
		int PayLoadLenhtPos = position;
		if (PayLoadLenhtPos >= remainingPayload.length) {
			return;
		}
		krliPayloadLength = remainingPayload[PayLoadLenhtPos];

		if(BluetoothManager.debug)Log.d("AAAAAA"," krliPayloadLength: "+krliPayloadLength);
		position++;
		if (krliPayloadLength < 0
				|| position + krliPayloadLength >= remainingPayload.length) {
			return;
		}
		KRLIPayload = new ByteArray(krliPayloadLength);
		byte item;
		for (int j = 0; j < krliPayloadLength; j++) {
			item = remainingPayload[position + j];
			KRLIPayload.add(item);
			if(BluetoothManager.debug)Log.d("AAAAAA"," KRLIPayload: "+item);
		}
		// Each record is a service byte, an RLI byte, a value length, then that many value bytes;
		// for example, 21 30 02 AA BB is one record with a 2-byte value. A record with fewer than
		// 3 bytes left, or a value length that is negative or runs past the payload, ends the loop
		// and drops the rest.
		int index = 0;
		byte diag_srvc;
		while (index < krliPayloadLength) {
			if (index + 3 > krliPayloadLength) {
				break;
			}
			diag_srvc = KRLIPayload.byteAt(index);

			index++;
			byte rli = KRLIPayload.byteAt(index);

			index++;
			
			
			if(BluetoothManager.debug)Log.d("AAAAAA","rli: "+rli);
			byte plLength = KRLIPayload.byteAt(index);
			index++;
			if(BluetoothManager.debug)Log.d("AAAAAA","plLength: "+plLength);
			if (plLength < 0 || index + plLength > krliPayloadLength) {
				break;
			}
			byte[] bytes = new byte[plLength];
			for (int k = 0; k < plLength; k++) {
				
				if(BluetoothManager.debug)Log.d("AAAAAA","i: "+k+" - cursor: "+index);
				bytes[k] = KRLIPayload.byteAt(index);
				index++;
			}
			addKRLIData(new KLineEntities.KRLIData(diag_srvc, rli, bytes,
					System.currentTimeMillis()));
		}
	}

	/**
	 * The OBD length byte follows the CAN section at index 2 + CAN length. The copy runs to
	 * position + length inclusive, so OBDPayload holds length + 1 bytes.
	 */
	private static void parseOBDMessages() {
		if (BluetoothManager.debug)
			Log.d("MESSAGEPARSER -> PARSEODBMESSAGES()",
					"PARSEODBMESSAGES()");
		byte[] remainingPayload = belvanorPacket.toByteArray();
		int position = 1 + canPayloadLength;
		position++;
		int PayLoadLenhtPos = position;
		if (PayLoadLenhtPos >= remainingPayload.length) {
			return;
		}
		obdPayloadLength = remainingPayload[PayLoadLenhtPos];

		position++;
		if (obdPayloadLength < 0
				|| position + obdPayloadLength >= remainingPayload.length) {
			return;
		}
		OBDPayload = new ByteArray(obdPayloadLength);
		byte item;
		for (int j = position; j <= position + obdPayloadLength; j++) {
			item = remainingPayload[j];
			OBDPayload.add(item);
		}
		// The byte at offset 3 of each message gives how many bytes follow it. With 2 there, a
		// message starting at 0 ends at 5, is 6 bytes long, and the next one starts at 6. A
		// negative count or a message running past the payload ends the loop, and messages for
		// which isZero is true are not queued.
		int msgEnd = 0;
		int msgBegin = 0;
		int msgSize = 0;
		while (msgEnd < OBDPayload.length() - 1) {
			if (msgBegin + 3 >= OBDPayload.length()) {
				break;
			}
			msgEnd = msgBegin + 3 + OBDPayload.byteAt(msgBegin + 3);
			msgSize = msgEnd - msgBegin + 1;
			if (msgSize <= 0 || msgEnd >= OBDPayload.length()) {
				break;
			}
			if (msgSize >= 0) {
				ByteArray message = new ByteArray(msgSize);
				for (int j = msgBegin; j <= msgEnd; j++) {
					message.add(OBDPayload.byteAt(j));
				}
				if (!message.isZero()) {
					OBDEntities.InputOBDMessage inMsg = new OBDEntities.InputOBDMessage(
							message.toByteArray());
					addObdData(new OBDEntities.OBDData(inMsg.pid, inMsg.mode,
							inMsg.ecu, inMsg.OBDMessageValue));
				}
				msgBegin = msgEnd + 1;
			}
		}
	}

	/**
	 * Re-reads the selected database so each parse uses the current selection.
	 */
	private static void loadDatabase() {
		selectedDB = CANEntities.canDbReader.getDatabase().getSelectedDbc();
	}
	
	/**
	 * Returns without parsing when the header byte is NULL_BYTE or the declared length doesn't fit
	 * the buffer. The copy runs from start to start + length inclusive, so belvanorPacket gets length
	 * + 1 bytes, with byte 0 the command id.
	 */
	public static void parse(byte[] buffer) {
		if (BluetoothManager.debug)
			Log.d("MESSAGEPARSER -> PARSE()", "PARSE()");
		BluetoothManager manager = BluetoothManager.getInstance();

		if (buffer[ProtocolUtils.MH_POS] == ProtocolUtils.NULL_BYTE) {
			return;
		}

		loadDatabase();

		// The length byte is signed, and a negative result after subtracting SDPL drops the
		// packet.
		byte packetLength = buffer[ProtocolUtils.PAYL_POS];
		int start = ProtocolUtils.RB_PK_ST_POS;
		int length = packetLength - ProtocolUtils.SDPL;
		if (length < 0 || start + length >= buffer.length) {
			return;
		}

		belvanorPacket = new ByteArray(length);

		for (int i = start; i <= start + length; i++) {
			belvanorPacket.add(buffer[i]);
		}
		// Only DATA_RECEIVING packets are split into sections. Other packets stay in belvanorPacket
		// unparsed.
		if (buffer[start] == ProtocolUtils.DATA_RECEIVING) {
			if (BluetoothManager.debug)
				Log.d("MESSAGEPARSER -> PARSE()", "DATA");
			parseCanMessages();
			parseOBDMessages();
			parseKlineMessages();
			parseKDTCMessages();
			parseDigitalDataMessages();
			parseAnalogicDataMessages();
			manager.reportEvent(3);
		}
	}
	
	/**
	 * Resets the cached count so getCanMessagesQty recounts this packet. An out-of-range index
	 * while saving abandons the remaining CAN messages of this packet, but the other sections are
	 * still parsed afterwards.
	 */
	private static void parseCanMessages() {
		if(BluetoothManager.debug)Log.d("MESSAGEPARSER -> PARSECANMESSAGES()","PARSECANMESSAGES()");
        getCanPayload();
		messageQty = 0;
		messageQty = getCanMessagesQty();
        try
		{
			saveCanMessages();
		}catch(ArrayIndexOutOfBoundsException exc)
		{
			//do nothing
		}

	}

	/**
	 * Unlike the count, this loop reads each message's own DLC at DLC_POS past the message start,
	 * and the message spans from its start through DLC_POS + DLC. index advances before the
	 * message is built, so an InvalidParameterException skips only that message. Each signal in
	 * signalsToRead is queued with its computed value and the current time.
	 */
	private static void saveCanMessages() {
		int qty = getCanMessagesQty();
		int j, k;
		j = ProtocolUtils.DLC_POS;
		int index = 0;
		for (k = 0; k < qty; k++)
		{
			int dlcIndex = index + j;
			if (dlcIndex > canPayloadLength) {
				break;
			}
			int dlc = canPayload.byteAt(dlcIndex);
			int msgEnd = (dlcIndex + dlc);
			if (dlc < 0 || msgEnd > canPayloadLength) {
				break;
			}
			int msgSize = msgEnd - index + 1;
			index = index + msgSize;
			try
			{
				CANEntities.InputCanMessage inMsg = new CANEntities.InputCanMessage(getCanMessageArray(index - msgSize, msgEnd), msgSize);


				for (CANEntities.CANSignal currSignal : inMsg.signalsToRead)
				{
					addCanData(new CANEntities.CANData(currSignal.getName(), inMsg.computeSignalValue(currSignal),
							System.currentTimeMillis()));
				}
			}catch (InvalidParameterException e)
			{
				//do nothing
			}
		}
	}
	
	/**
	 * Returns the byte at ORIG_CMD_ID_POS for DEV_ACK or GENERAL_ACK packets and 0 for any other
	 * command id.
	 */
	static byte getDevAckOriginalCommandId(byte[] buffer) {
		if (BluetoothManager.debug)
			Log.d("MESSAGETYPES -> GETDEVACKORIGINALCOMMANDID()",
					"GETDEVACKORIGINALCOMMANDID()");
		if (ProtocolUtils.getCommandId(buffer) == ProtocolUtils.DEV_ACK
				|| ProtocolUtils.getCommandId(buffer) == ProtocolUtils.GENERAL_ACK) {
			return buffer[ProtocolUtils.ORIG_CMD_ID_POS];
		} else
			return 0;
	}

	/**
	 * A zero in the byte just before ORIG_CMD_ID_POS marks the ack as positive. Packets that are
	 * not acks always give false.
	 */
	static boolean getDevAckIsPositive(byte[] buffer) {
		if (BluetoothManager.debug)
			Log.d("MESSAGETYPES -> GETDEVACKISPOSITIVE()",
					"GETDEVACKISPOSITIVE()");
		if (ProtocolUtils.getCommandId(buffer) == ProtocolUtils.DEV_ACK
				|| ProtocolUtils.getCommandId(buffer) == ProtocolUtils.GENERAL_ACK) {
			if(buffer[ProtocolUtils.ORIG_CMD_ID_POS - 1] == 0)
				return true;
			else
				return false;
		} else
			return false;
	}
	
	/**
	 * Decided by the header byte alone.
	 */
	static boolean isBelvanorAck(byte[] buffer) {
		if (buffer[ProtocolUtils.MH_POS] == ProtocolUtils.BELVANOR_ACK_MH) {
			return true;
		} else {
			return false;
		}
	}
	
	static byte getBelvanorAckType(byte[] buffer) {
		return buffer[ProtocolUtils.REPLY_POS];
	}
	
    static byte getBelvanorAckValue(byte[] buffer) {
		return buffer[ProtocolUtils.VAL_POS];
	}
	 
	/**
	 * True when the byte at VAL_POS equals STATUS_OK.
	 */
	static boolean belvanorAckIsOK(byte[] buffer) {
		if (getBelvanorAckValue(buffer)
				== ProtocolUtils.STATUS_OK) {
			return true;
		} else {
			return false;
		}
	}
}
