package com.dralelix.dquidpmp2.interfaces;

import com.dralelix.dquidpmp2.btrouter.command.BTRouterCommand;
import com.dralelix.dquidpmp2.btrouter.commandreply.BTRouterCommandReply;
import com.dralelix.dquidpmp2.btrouter.event.BluetoothStatus;
import com.dralelix.dquidpmp2.btrouter.event.DeviceAssociationEnd;
import com.dralelix.dquidpmp2.btrouter.event.DeviceConnected;
import com.dralelix.dquidpmp2.btrouter.event.DeviceDisconnected;
import com.dralelix.dquidpmp2.btrouter.event.InquiryEnd;
import com.dralelix.dquidpmp2.btrouter.event.InquiryEntry;
import com.dralelix.sdk.core.DQData;
import com.dralelix.sdk.core.DQProperty;

import java.util.List;
import java.util.Map;

/**
 * Interface for the user of the SDK
 */
public interface PMP2Listener {
    /**
     * Method called when a connection is made to the unit
     */
    void onConnection();

    /**
     * Method called when a disconnection is made to the unit
     */
    void onDisconnection();

    /**
     * Method called when data is received from the unit
     *
     * @param data
     */
    void onDataReceived(Map<DQProperty, List<DQData>> data);

    /**
     * Method called when a generic error occurs
     *
     * @param errorMessage
     */
    void onErrorOccurred(String errorMessage);

    /**
     * Method called when the library fails in connecting to the PMP2 unit
     */
    void onConnectionFailed();

    /**
     * Method called when a timeout is fired for a command
     * @param command
     */
    void onReplyTimeoutFiredForCommand(BTRouterCommand command);

    /**
     * Method called when a command reply is received by the PMP2 Unit
     * @param r
     */
    void onCommandReplyMessageReceived(BTRouterCommandReply r);

    /**
     * Method called when an inquiry entry is received
     * @param inquiryEntry
     */
    void onInquiryEntry(InquiryEntry inquiryEntry);

    /**
     * Method called when an inquiry end is received
     * @param inquiryEnd
     */
    void onInquiryEnd(InquiryEnd inquiryEnd);

    /**
     * Method called when a DeviceAssociationEnd event is received
     * @param deviceAssociationEnd
     */
    void onDeviceAssociationEnd(DeviceAssociationEnd deviceAssociationEnd);

    /**
     * Method called when a DeviceConnected event occurs
     * @param deviceConnected
     */
    void onDeviceConnected(DeviceConnected deviceConnected);

    /**
     * Method called when a DeviceDisconnected event occurs
     * @param deviceDisconnected
     */
    void onDeviceDisconnected(DeviceDisconnected deviceDisconnected);

    /**
     * Method called when a BluetoothStatus event occurs
     * @param bluetoothStatus
     */
    void onBluetoothStatus(BluetoothStatus bluetoothStatus);

}
