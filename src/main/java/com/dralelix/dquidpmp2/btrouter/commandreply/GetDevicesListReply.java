package com.dralelix.dquidpmp2.btrouter.commandreply;

import com.dralelix.dquidpmp2.btrouter.BTRouterParser;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents the reply of get devices list command received from DQ-BTRouterD
 * This class can be used to extract information regarding this reply
 */
public class GetDevicesListReply extends BTRouterCommandReply {

    private final static int TOTAL_DEVICE_NUMBER_POSITION = 0;

    private Map<Integer, String> mDevices;

    GetDevicesListReply() {

    }

    GetDevicesListReply(byte[] data) {
        super(data);

        parseData(data);
    }

    /**
     * Method to get the listed devices
     * @return A map holding information about the found devices
     */
    public Map<Integer, String> getDevices() {
        return mDevices;
    }

    private void parseData(byte[] data) {
        // A reply of 8 bytes or fewer carries no list. Devices stay null and the header result
        // stands.
        if(data.length <= 8) {
            return;
        }

        // After clearing, byte 0 is the device count. Each entry is a number byte followed by a
        // UTF-8 name ending in a zero byte. For example, {2, 1,'A',0, 3,'B','C',0} gives {1:"A",
        // 3:"BC"}.
        byte[] rawData = BTRouterParser.getClearDataFromMultipacket(data);

        if(rawData == null || rawData.length <= TOTAL_DEVICE_NUMBER_POSITION) {
            return;
        }

        int devicesCount = (int)(rawData[TOTAL_DEVICE_NUMBER_POSITION] & 0xFF);
        HashMap<Integer, String> devices = new HashMap<Integer, String>();

        int index = 1;
        int devicesFound = 0;
        byte nullTerminator = 0;
        // Stops at the declared count or at the end of the data, whichever comes first. A name
        // without a terminator runs to the end.
        while(index < rawData.length && devicesFound < devicesCount) {
            int deviceNumber = (int)(rawData[index] & 0xFF);
            index++;

            int nameStart = index;
            while(index < rawData.length && rawData[index] != nullTerminator) {
                index++;
            }

            String deviceName = new String(rawData, nameStart, index - nameStart, Charset.forName("UTF-8"));
            devicesFound++;
            index++;
            // A repeated device number replaces the earlier name.
            devices.put(deviceNumber, deviceName);
        }

        // An empty list leaves mDevices null rather than an empty map.
        if(devices.size() > 0) {
            mDevices = devices;
        }

        // Overwrites the header-derived result and overrun whenever parsing gets this far.
        mResult = true;
        mOverrun = false;
    }
}
