package com.dralelix.dquidpmp2.interfaces;

import com.dralelix.dquidpmp2.btrouter.command.BTRouterCommand;
import com.dralelix.sdk.core.DQData;

/**
 * Listener for the command dispatcher
 */
public interface BTRouterCommandDispatcherListener {

    /**
     * Method called when the command dispatcher prepared a DQData to be sent to the unit
     *
     * @param d
     */
    void onCommandDispatcherNeedsToSendDQDataToUnit(DQData d);

    /**
     * Method called when a reply timeout for a command is fired
     *
     * @param command
     */
    void onTimeoutFiredForCommand(BTRouterCommand command);
}
