/*
 * Default behaviour for every state of the protocol manager's state machine: each event or send
 * hook logs an error and returns false, meaning the current state did not handle it. Concrete
 * states override only the hooks they act on. A false return leaves the manager's state untouched.
 * The close message is the one exception, and it is handled here for any state that does not
 * override it.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

class DQV2ProtocolManagerState {
    private static final String TAG = "DQV2ProtocolManagerState";

    /**
     * Manager whose sendMessage and setState the states call; the state keeps it so a replacement
     * state can be built around the same manager.
     */
    DQV2ProtocolManager mProtocolManager;

    DQV2ProtocolManagerState(DQV2ProtocolManager protocolManager) {
        this.mProtocolManager = protocolManager;
    }

    boolean onConnectionEstablished() {
        return thisStateDoesntSupportTheMethod();
    }

    boolean onDisconnectionOccurred() {
        return thisStateDoesntSupportTheMethod();
    }

    boolean onAckReceived(AckMessage ackMessage) {
        return thisStateDoesntHandleTheMessage(ackMessage);
    }

    boolean onNakReceived(NakMessage nakMessage) {
        return thisStateDoesntHandleTheMessage(nakMessage);
    }

    /**
     * Replies with a CloseMessage before switching to IdleState, so the peer gets the close reply
     * even though this state object is then replaced; returns true to report the event as handled.
     */
    boolean onCloseReceived(CloseMessage closeMessage) {
        mProtocolManager.sendMessage(new CloseMessage());
        mProtocolManager.setState(new IdleState(mProtocolManager));
        return true;
    }

    boolean onCiaoReceived(CiaoMessage ciaoMessage) {
        return thisStateDoesntHandleTheMessage(ciaoMessage);
    }

    boolean onTimeoutWaitingForCiao() {
        return thisStateDoesntSupportTheMethod();
    }

    boolean onAuthCapaRepReceived(AuthCapaRepMessage authCapaRepMessage) {
        return thisStateDoesntHandleTheMessage(authCapaRepMessage);
    }

    boolean onTimeoutWaitingForAuthCapaRep() {
        return thisStateDoesntSupportTheMethod();
    }

    boolean onAuthRepReceived(AuthRepMessage message) {
        return thisStateDoesntHandleTheMessage(message);
    }

    boolean onAuthExtraReceived(AuthExtraMessage message) {
        return thisStateDoesntHandleTheMessage(message);
    }

    boolean onSupportedChRepReceived(SupportedChRepMessage message) {
        return thisStateDoesntHandleTheMessage(message);
    }

    boolean onTimeoutWaitingForSupportedChRep() {
        return thisStateDoesntSupportTheMethod();
    }

    boolean sendConfigRequest(ChConfigMessage message) {
        return thisStateDoesntHandleTheMessage(message);
    }

    boolean onChConfigRepReceived(ChConfigMessage message) {
        return thisStateDoesntHandleTheMessage(message);
    }

    boolean onChConfigNakReceived(ChConfigMessage message) {
        return thisStateDoesntHandleTheMessage(message);
    }

    boolean onTimeoutWaitingForChConfigRep(ChConfigMessage message) {
        return thisStateDoesntHandleTheMessage(message);
    }

    boolean onValueUpdated(ValueUpdatedMessage message) {
        return thisStateDoesntHandleTheMessage(message);
    }

    boolean onTimeBufferedValueUpdated(TimeBufferedDataRequestMessage message) {
        return thisStateDoesntHandleTheMessage(message);
    }

    boolean onFastStructuredUpdate(FastStructuredDataMessage message) {
        return thisStateDoesntHandleTheMessage(message);
    }

    boolean sendDataMessage(DQV2Message message) {
        return thisStateDoesntHandleTheMessage(message);
    }

    /**
     * Logs the simple class name of the concrete state and the message's mid, then returns false
     * so the caller can tell the message was refused.
     */
    private boolean thisStateDoesntHandleTheMessage(DQV2Message message) {
        DQLog.e(2, TAG, "DQV2ProtocolState {} doesn't handle {}", getClass().getSimpleName(), message.mid);
        return false;
    }

    /**
     * Same refusal path as above, for hooks that carry no message, so only the state name is
     * logged.
     */
    private boolean thisStateDoesntSupportTheMethod() {
        DQLog.e(2, TAG, "DQV2ProtocolState {} doesn't handle this method", getClass().getSimpleName());
        return false;
    }
}
