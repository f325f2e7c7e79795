package com.dralelix.sdk.core;

import android.util.SparseArray;

import com.dralelix.sdk.utils.ByteUtils;
import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.FormulaParser;
import com.dralelix.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Implements communication with DraleLix unit
 */

class DraleLixIODriverModule extends DriverModule implements ConfigurationRequestListener {

	private static final String TAG = "DraleLixIODriverModule";

	static private final int T_RECEIVE = 10000;
	//Protocol Parser instance to be used internally
	private DraleLixIOProtocolParser parser;
	private ConcurrentMap<DQUnit, GNOCCA> receiveBuffers;
	private Map<DQUnit, Long> receiveTimestamps;

	DraleLixIODriverModule() {
		parser = new DraleLixIOProtocolParser();
		receiveBuffers = new ConcurrentHashMap<>();
		receiveTimestamps = new HashMap<>();
	}

	@Override
	public Integer getIdentifier() {
		return 1;
	}

	/**
	 * Handles a new unit connection
	 */
	@Override
	public void onConnection(DQUnit unit) {
		DQLog.i(TAG, "onConnection({})", unit.toString());
		if (listener != null) {
			listener.onDQUnitConnected(this, unit);
		}
	}

	/**
	 * Handles an unit disconnection
	 */
	@Override
	public void onDisconnection(DQUnit unit) {
		DQLog.i(TAG, "onDisconnection({})", unit.toString());
		// Dropping the buffer makes a reconnected unit start from an empty buffer.
		receiveBuffers.remove(unit);
		if (listener != null) {
			listener.onDQUnitDisonnected(this, unit);
		}
	}

	/**
	 * Checks if the passed DQProperty is readable (it is also casted correctly, so we are sure we are dealing with a DraleLixProperty)
	 *
	 * @param dqProperty the DraleLixProperty to check
	 * @return true if it is readable and cast ok, false otherwise
	 */
	private boolean checkDraleLixPropertyReadness(DQProperty dqProperty) {
		// Null, unavailable, non-DraleLixProperty and non-readable inputs all return false rather
		// than throw, so callers can reject a request up front.
		if (dqProperty == null) {
			DQLog.e(TAG, "checkDraleLixPropertyReadness() on null DQProperty");
			return false;
		}
		if (!dqProperty.isAvailable()) {
			DQLog.i(TAG, "DQProperty {} not available", dqProperty.getName());
			return false;
		}
		try {
			DraleLixPropertyConfiguration readConf = ((DraleLixProperty) dqProperty).getReadPropConf();
			if (dqProperty.isReadable() && readConf != null)
				return true;
			else {
				DQLog.w(TAG, "DQProperty {} is not readable", dqProperty.getName());
				return false;
			}
		} catch (ClassCastException e) {
			DQLog.e(TAG, "The DQProperty is not an instance of DraleLixProperty");
			return false;
		}
	}

	/**
	 * Checks if the passed DQProperty is writable (it is also casted correctly, so we are sure we are dealing with a DraleLixProperty)
	 *
	 * @param dqProperty the DraleLixProperty to check
	 * @return true if it is writable and cast OK, false otherwise
	 */
	private boolean checkDraleLixPropertyWriteness(DQProperty dqProperty) {
		// Mirrors checkDraleLixPropertyReadness, using the write configuration.
		if (dqProperty == null) {
			DQLog.e(TAG, "checkDraleLixPropertyWriteness() on null DQProperty");
			return false;
		}
		if (!dqProperty.isAvailable()) {
			DQLog.i(TAG, "DQProperty {} not available", dqProperty.getName());
			return false;
		}
		try {
			DraleLixPropertyConfiguration writeConf = ((DraleLixProperty) dqProperty).getWritePropConf();
			if (dqProperty.isWritable() && writeConf != null)
				return true;
			else {
				DQLog.w(TAG, "DQProperty {} is not readable", dqProperty.getName());
				return false;
			}
		} catch (ClassCastException e) {
			DQLog.e(TAG, "The DQProperty is not an instance of DraleLixProperty");
			return false;
		}
	}

	@Override
	public boolean readProperty(DQUnit unit, DQProperty dqProperty, boolean requireAck) {
		// Wraps a single property so one code path builds every read message.
		Vector<DQProperty> vect = new Vector<>(1);
		vect.add(dqProperty);
		return readProperties(unit, vect, requireAck);
	}

	@Override
	public boolean subscribeToProperty(DQUnit unit, DQProperty dqProperty, boolean requireAck) {
		Vector<DQProperty> vect = new Vector<>(1);
		vect.add(dqProperty);
		return subscribeToProperties(unit, vect, requireAck);
	}

	/**
	 * This driver does not support fast subscription and always returns false.
	 */
	@Override
	boolean fastSubscribeToProperties(DQUnit unit, Collection<? extends DQProperty> properties, int milliseconds, boolean requireAck) {
		return false;
	}

	@Override
	boolean unsubscribeFromProperty(DQUnit unit, DQProperty dqProperty, boolean requireAck) {
		Vector<DQProperty> vect = new Vector<>(1);
		vect.add(dqProperty);
		return unsubscribeFromProperties(unit, vect, requireAck);
	}

	@Override
	boolean fastUnsubscribeFromProperties(DQUnit unit, Collection<? extends DQProperty> properties, boolean requireAck) {
		return false;
	}

	/**
	 * The identifiers come from the read configuration, in the collection's iteration order. This
	 * holds for subscribe and unsubscribe too. One property that fails the readiness check rejects
	 * the whole request, and an empty collection yields an empty array.
	 */
	private short[] getIdentifiersForCommandMessage(Collection<? extends DQProperty> dqProperties) {
		if (dqProperties == null) {
			DQLog.e(TAG, "readProperties() called with empty properties list");
			return null;
		}
		short requestedIDs[] = new short[dqProperties.size()];
		int i = 0;
		for (DQProperty dqp : dqProperties) {
			if (!checkDraleLixPropertyReadness(dqp)) {
				DQLog.e(TAG, "Cannot use DQProperty {} for reading", dqp == null ? null : dqp.getName());
				return null;
			}
			DraleLixProperty prop = (DraleLixProperty) dqp;
			requestedIDs[i] = prop.getReadPropConf().identifier;
			i++;
		} // Now I have all the codes in requestedIDs
		return requestedIDs;
	}

	@Override
	boolean readProperties(DQUnit unit, Collection<? extends DQProperty> dqProperties, boolean requireAck) {
		// Without a listener, no request is built or sent.
		if (listener == null)
			return false;
		short requestedIDs[] = getIdentifiersForCommandMessage(dqProperties);
		if (requestedIDs == null) {
			DQLog.e(TAG, "Cannot perform readProperties() request");
			return false;
		}
		// Command type 0: read
		Vector<Byte> message = parser.getCommandMessageForMultipleIDs(requestedIDs, (byte) 0, unit.crypter, requireAck);
		if (message == null) {
			DQLog.e(TAG, "DraleLixIOProtocolParser failed to produce a read message");
			return false;
		}
		for (DQProperty dqp : dqProperties) {
			DQLog.i(TAG, "readProperty {} of unit {}", dqp.getName(), unit.toString());
		}
		return DraleLixIODataSender.INSTANCE.sendData(new DraleLixIOSenderBlock(listener, unit, new DQReadRequest(message, dqProperties), requireAck));
	}

	@Override
	boolean subscribeToProperties(DQUnit unit, Collection<? extends DQProperty> dqProperties, boolean requireAck) {
		if (listener == null)
			return false;
		short requestedIDs[] = getIdentifiersForCommandMessage(dqProperties);
		if (requestedIDs == null) {
			DQLog.e(TAG, "Cannot perform readProperties() request");
			return false;
		}
		// Command type 1: subscribe
		Vector<Byte> message = parser.getCommandMessageForMultipleIDs(requestedIDs, (byte) 1, unit.crypter, requireAck);
		if (message == null) {
			DQLog.e(TAG, "DraleLixIOProtocolParser failed to produce a read message");
			return false;
		}
		for (DQProperty dqp : dqProperties) {
			DQLog.i(TAG, "subscribeToProperty {} of unit {}", dqp.getName(), unit.toString());
		}
		return DraleLixIODataSender.INSTANCE.sendData(new DraleLixIOSenderBlock(listener, unit, new DQSubscribeRequest(message, dqProperties), requireAck));
	}

	@Override
	boolean unsubscribeFromProperties(DQUnit unit, Collection<? extends DQProperty> dqProperties, boolean requireAck) {
		if (listener == null)
			return false;
		short requestedIDs[] = getIdentifiersForCommandMessage(dqProperties);
		if (requestedIDs == null) {
			DQLog.e(TAG, "Cannot perform readProperties() request");
			return false;
		}
		// Command type 2: unsubscribe
		Vector<Byte> message = parser.getCommandMessageForMultipleIDs(requestedIDs, (byte) 2, unit.crypter, requireAck);
		if (message == null) {
			DQLog.e(TAG, "DraleLixIOProtocolParser failed to produce a read message");
			return false;
		}
		for (DQProperty dqp : dqProperties) {
			DQLog.i(TAG, "unsubscribeFromProperty {} of unit {}", dqp.getName(), unit.toString());
		}
		return DraleLixIODataSender.INSTANCE.sendData(new DraleLixIOSenderBlock(listener, unit, new DQUnsubscribeRequest(message, dqProperties), requireAck));

	}

	@Override
	public boolean writeToProperty(DQProperty property, final DQData data, boolean requireAck) {
		// The unit is taken from the property, so the map holds exactly that one property.
		return writeToProperties(property.getDralelixUnit(), new HashMap<DQProperty, DQData>() {{
			put(property, data);
		}}, requireAck);
	}

	@Override
	boolean writeToProperties(DQUnit unit, Map<DQProperty, DQData> propertiesList, boolean requireAck) {
		if (listener == null)
			return false;
		Map<Short, List<Byte>> commandList = new HashMap<>();
		for (DQProperty property : propertiesList.keySet()) {
			DQData data = propertiesList.get(property);
			if (data == null) {
				DQLog.e(TAG, "Trying to write a null DQData");
				continue;
			}
			if (!property.isAvailable()) {
				DQLog.i(TAG, "DQProperty {} not available", property.getName());
				continue;
			}
			DraleLixProperty prop = (DraleLixProperty) property;
			DraleLixPropertyConfiguration propConf = prop.getWritePropConf();
			if (!prop.isWritable() || propConf == null) {
				DQLog.w(TAG, "Trying to write a non-writable DQProperty: {}", property.getName());
				continue;
			}
			List<Byte> byteList = new Vector<>(propConf.payloadLength);
			byte[] toAdd = data.getRawValue();
			// Missing raw bytes abort the whole write and nothing is sent. A null DQData or an
			// unavailable or non-writable property only skips that entry.
			if (toAdd == null || toAdd.length == 0) {
				DQLog.w(TAG, "Unable to get raw data from DQData");
				return false;
			}
			if (propConf.payloadLength > 0) {
				switch (propConf.dataType) {
					// Strings keep their leading bytes. They are zero-padded at the end or
					// truncated to payloadLength.
					case DQ_STRING: {
						toAdd = Arrays.copyOf(toAdd, propConf.payloadLength);
						break;
					}
					// Only the first raw byte counts, repeated across the whole payload. With
					// payloadLength 2 and raw {1}, the payload is {1,1}.
					case DQ_BOOLEAN: {
						byte value = toAdd[0];
						toAdd = new byte[propConf.payloadLength];
						Arrays.fill(toAdd, value);
						break;
					}
					// Numbers are right-aligned so the least significant bytes are kept. With
					// payloadLength 4 and raw {A,B}, diff = -2, so i = 2, j = 0, and 2 bytes are
					// copied, giving {0,0,A,B}. With raw {A,B,C,D,E,F}, diff = 2, so i = 0, j = 2,
					// giving {C,D,E,F}.
					default: {
                        /* Ensure the size of the toAdd array is right*/
						byte tmp[] = toAdd;
						toAdd = new byte[propConf.payloadLength];
						int diff = tmp.length - propConf.payloadLength;
						int i = diff > 0 ? 0 : -diff; //i is the index for the toAdd array
						int j = diff > 0 ? diff : 0; //j is the index for the tmp array
						System.arraycopy(tmp, j, toAdd, i, propConf.payloadLength - i);
						break;
					}
				}
				byteList.addAll(Arrays.asList(ArrayUtils.toObject(toAdd)));
			} else { //payloadLength = 0 that means "free length"
				byteList.addAll(Arrays.asList(ArrayUtils.toObject(toAdd)));
			}
			// Keyed by write identifier, so a second property with the same identifier replaces
			// the first one's bytes.
			commandList.put(propConf.identifier, byteList);
		} // scan propertiesList
		Vector<Byte> messageByte = parser.getWriteMessageForMultipleIDs(commandList, unit.crypter, requireAck);
		if (messageByte == null) {
			DQLog.e(TAG, "DraleLixIOProtocolParser failed to produce a write message");
			return false;
		}
		return DraleLixIODataSender.INSTANCE.sendData(new DraleLixIOSenderBlock(listener, unit, new DQWriteRequest(messageByte, propertiesList), requireAck));
	}

	/**
	 * Parses the IDs received from the unit and passes the resulting values to the listener
	 *
	 * @param data return messages from unit (multiple format)
	 */
	private void parseReceivedIDs(SparseArray<List<byte[]>> data, DQUnit unit) {
		if (data == null) {
			DQLog.wtf(TAG, "parseReceivedIDs() called with null data");
			return;
		}
		if (unit == null) {
			DQLog.wtf(TAG, "parseReceivedIDs() called with null DQUnit");
			return;
		}
		DQObject dqObject = SharedObjects.MAIN_INSTANCE.getDQObjectFromId(unit.objectId);
		if (dqObject == null) {
			DQLog.wtf(TAG, "Cannot find a DQObject for the passed DQUnit {}", unit.toString());
			return;
		}
	/* Get the properties to be passed to the listener */
		int n = data.size();
		Map<DQProperty, List<DQData>> finalUpdates = new HashMap<>();
		for (int i = 0; i < n; i++) {
			int index = data.keyAt(i);
			List<byte[]> payloads = data.get(index);
			for (byte[] payload : payloads) {
				DraleLixProperty dqProperty = DraleLixProperty.getDraleLixPropertyForReadIdentifier(unit, (short) index);
				if (dqProperty == null) {
					DQLog.e(TAG, "Cannot find a DraleLixProperty with read identifier {}", index);
					continue;
				}
				if (!dqProperty.isReadable()) {
					DQLog.e(TAG, "DraleLixProperty {} is not readable! {}", dqProperty.getName(), index);
					continue;
				}
				DraleLixPropertyConfiguration readConf = dqProperty.getReadPropConf();
				if (readConf == null) { //This should never happen!
					DQLog.e(TAG, "Why the hell a readable DraleLixProperty doesn't contain a readPropConf???");
					continue;
				}
				// A payloadLength of 0 accepts any size. A shorter payload is passed on unchanged.
				if (readConf.payloadLength != 0 && readConf.payloadLength != payload.length) {
					DQLog.i(TAG, "Received data has size {} but readPropConf reports {}", payload.length, readConf.payloadLength);
					if (readConf.payloadLength > payload.length) {
						DQLog.i(TAG, "filling to {} bytes with leading 0x00", readConf.payloadLength);
						// No need to fill with leading zeros here, the payload is used as it is
					} else {
						// Truncate payload to payloadLength, giving more weight to the less significant bytes
						DQLog.i(TAG, "taking the less significant {} bytes", readConf.payloadLength);
						payload = ByteUtils.getLastBytes(payload, readConf.payloadLength);
					}
				}
				DQData dqData;
				switch (dqProperty.getReadDataType()) {
					case DQ_NUMBER: {
						// Numbers are decoded to a long before the conversion formula is applied.
						// The result is expected to be a Double.
						long raw = DQData.longForRaw(payload);
						double converted = ((Double) FormulaParser.compute(readConf.conversionFormula, raw));
						dqData = new DQData(converted);
						break;
					}
					default: {
						dqData = new DQData(payload);
					}
				}
				// A single packet can carry several payloads for one identifier. They are
				// collected per property in arrival order, and the listener gets them all in one
				// call.
				if (finalUpdates.get(dqProperty) == null) //Just a check to avoid NPEs in case the key is not added yet
					finalUpdates.put(dqProperty, new ArrayList<DQData>());
				finalUpdates.get(dqProperty).add(dqData);
			} //scan payloads
		} //scan indexes of SparseArray
		// With no identifiers in data, the listener is still called, with an empty map.
		if (listener != null)
			listener.onDQPropertyValueUpdate(dqObject, finalUpdates);
	}

	@Override
	public void onDataReceivedFromUnit(DQUnit unit, byte[] data) {
		if (unit == null) {
			DQLog.e(TAG, "Received data for null DQUnit");
			return;
		}
		if (data == null || data.length == 0) {
			DQLog.e(TAG, "Received empty or null data for DQUnit {}", unit.toString());
			return;
		}
		GNOCCA buffer = receiveBuffers.get(unit);
		// Partial data older than T_RECEIVE (10000 ms) is dropped and a new buffer started. The
		// buffer null check must stay first: for a unit never seen before, the timestamp lookup
		// returns null and unboxing it would throw. The loop's only return stores a timestamp, so
		// a unit that has a buffer normally has one.
		if (buffer == null || System.currentTimeMillis() - receiveTimestamps.get(unit) > T_RECEIVE) {
			buffer = new GNOCCA();
			receiveBuffers.put(unit, buffer);
		}
		buffer.put(data);
		// One chunk may hold several packets, or the tail of one and the start of the next. The
		// loop keeps taking complete packets and returns only when the rest is incomplete, leaving
		// it buffered for the next chunk.
		do {
			// Runs before every packet so that the header is read from the start of a packet.
			DraleLixIOProtocolParser.removeIllegalStartingBytes(buffer);
			if (!parser.isPacketComplete(buffer, unit.crypter)) {
				receiveTimestamps.put(unit, System.currentTimeMillis());
				return;
			}
			// The fifth byte is read only after isPacketComplete returned true for this buffer.
			int packetLength = parser.getTotalPayloadLenWithHeaderAndChecksum(buffer.get(4), unit.crypter);
			// The packet's bytes leave the buffer before validation, so a packet with a bad
			// checksum is dropped and the continue moves on to the bytes after it instead of
			// looping on the same packet.
			byte[] packetBuffer = buffer.take(packetLength);
			if (!parser.isPacketValid(packetBuffer)) {
				DQLog.w(TAG, "Checksum invalid for packet: {}", StringUtils.bytesToHex(packetBuffer));
				continue;
			}
			DQLog.d(TAG, "Received valid packet: {}", StringUtils.bytesToHex(packetBuffer));
			/* If this is an ACK, remove the correspondent block from the queue.
			If the packet requires an ACK, send it */
			if (parser.isAck(packetBuffer))
				DraleLixIODataSender.INSTANCE.receivedAck(packetBuffer);
			else {
				// The ACK is sent before the packet is parsed, so a payload that fails to parse
				// has still been acknowledged.
				if (parser.packetRequiresAck(packetBuffer)) {
					byte[] ack = parser.getAckForPacket(packetBuffer);
					DraleLixIODataSender.INSTANCE.sendAck(listener, unit, ack);
				}
				/* Let the parser parse the packet */
				SparseArray<List<byte[]>> results = parser.parsePacket(packetBuffer, unit.crypter);
				if (results != null)
					parseReceivedIDs(results, unit);
				else
					DQLog.w(TAG, "Error while parsing packet!");
			}
		} while (true); /* Return on incomplete packet */
	}

	@Override
	public void onAuthorizationGranted() {
		DQLog.i(TAG, "onAuthorizationGranted()");
	}

	@Override
	public void onAuthorizationDenied() {
		DQLog.i(TAG, "onAuthorizationDenied()");
	}

	/**
	 * A new DraleLixUnit is available.
	 * Check the cache for a previous configuration; if there is no configuration, ask the distant server
	 *
	 * @param dqUnit I want this exact unit to be updated with properties
	 */
	@Override
	public void onDQUnitAvailable(DQUnit dqUnit) {
		DQLog.i(TAG, "onDQUnitAvailable()");
		/* First, try to see if there is already a configuration for the unit */
		String configuration = SharedObjects.MAIN_INSTANCE.readStringFromCache("DQObject-" + dqUnit.serial);
		// A cache entry that is missing or that no longer parses into properties is deleted, and
		// the configuration is fetched again.
		if (configuration == null || !updateDraleLixUnitWithPropertiesFromJSON(dqUnit, configuration)) {
            /* Fallback: ask the distant server */
			DQLog.i(TAG, "no configuration found for unit with serial '{}' (or error occurred while reading/parsing it). Asking server", dqUnit.serial);
			SharedObjects.MAIN_INSTANCE.deleteCache("DQObject-" + dqUnit.serial); //In any case, remove the cache entry
			new ConfigurationRequest(dqUnit, this).performRequest();
		} else {
			/* Use the configuration from cache */
			DQLog.i(TAG, "using cached configuration for unit with serial '{}'", dqUnit.serial);
		}
	}

	/**
	 * Eliminates a DQUnit from the specified DQObject. The chosen DQUnit is selected randomly.
	 * This is for test reasons, to make it possible to test multiple units of one object.
	 *
	 * @param dqObject Detach one DQUnit from this DQObject
	 */
	public static void detachRandomUnitFromObject(DQObject dqObject) {
		if (dqObject.dralelixUnits.size() == 0)
			return;
		DQUnit randomUnit;
		boolean anyConnected = false;
		for (Object unit : dqObject.dralelixUnits.toArray())
			if (((DQUnit) unit).connected)
				anyConnected = true;
		if (!anyConnected)
			return;
		// Returns at once if no unit is connected, otherwise only once a connected unit is drawn.
		// The index is uniform over 0 to size - 1 because Math.random() is below 1.
		do { //Loops until a connected unit is picked
			int randomPosition = (int) (dqObject.dralelixUnits.size() * Math.random());
			randomUnit = (DQUnit) dqObject.dralelixUnits.toArray()[randomPosition];
		} while (!randomUnit.connected); //Ensures the random unit is connected
		DQLog.d(TAG, "Detaching DQUnit {} from DQObject {}", randomUnit.serial, dqObject.getObjectId());
		TestHardwareModule.simulateDQUnitOutOfRange(randomUnit);
	}

	/**
	 * The JSON is only logged. Four fixed DQ_RAW properties of length 2 are built, with
	 * identifiers 0, 1, 4 and 5.
	 */
	List<DQProperty> getFakePropertiesFromJSON(DQUnit dqUnit, String JSON) {
		DQLog.d(TAG, "getPropertiesFromJSON: {}", JSON);
		List<DQProperty> list = new ArrayList<>();
		list.add(new DraleLixProperty(dqUnit, "Unit " + dqUnit.serial + "Prop1", new DraleLixPropertyConfiguration((short) 0, 2, DQDataType.DQ_RAW), null));
		list.add(new DraleLixProperty(dqUnit, "Unit " + dqUnit.serial + "Prop2", new DraleLixPropertyConfiguration((short) 1, 2, DQDataType.DQ_RAW), null));
		list.add(new DraleLixProperty(dqUnit, "Unit " + dqUnit.serial + "Prop3", null, new DraleLixPropertyConfiguration((short) 4, 2, DQDataType.DQ_RAW)));
		list.add(new DraleLixProperty(dqUnit, "Unit " + dqUnit.serial + "Prop4", null, new DraleLixPropertyConfiguration((short) 5, 2, DQDataType.DQ_RAW)));
		return list;
	}

	/**
	 * Parses the JSON configuration passed and updates the passed DQUnit with one or more DraleLixProperty.
	 *
	 * @param dqUnit I want this exact unit to be updated with properties
	 * @param JSON   the JSON string containing the configuration
	 * @return True if it updated the unit, false otherwise
	 */
	public boolean updateDraleLixUnitWithPropertiesFromJSON(DQUnit dqUnit, String JSON) {
		List<DraleLixProperty> propertiesList = ConfigurationJSONV1ParsingUtilities.getDraleLixPropertyListFromJSON(dqUnit, JSON);
		// A null or empty property list counts as a failure. True is returned even when no
		// listener is set.
		if (propertiesList != null && propertiesList.size() > 0) {
			List<DQProperty> newList = new ArrayList<>();
			for (DraleLixProperty prop : propertiesList)
				newList.add(prop);
			if (listener != null)
				listener.onDQPropertiesAvailable(this, dqUnit, newList);
			return true;
		}
		return false;
	}

	/* This implements ConfigurationRequestListener */
	@Override
	public void onConfigurationReceived(DQUnit dqUnit, String JSON) {
		// Only JSON that produced at least one property is cached, so a cache hit in
		// onDQUnitAvailable normally parses.
		if (dqUnit != null && updateDraleLixUnitWithPropertiesFromJSON(dqUnit, JSON)) {
			DQLog.i(TAG, "caching configuration for unit with serial '{}'", dqUnit.serial);
			SharedObjects.MAIN_INSTANCE.saveToCache("DQObject-" + dqUnit.serial, JSON);
		}
	}

	@Override
	public void onConfigurationRequestFailed(DQUnit dqUnit, DQError err) {
		/* The error is forwarded to the listener */
		if (listener != null)
			listener.onDriverError(this, dqUnit, err);
	}
}
