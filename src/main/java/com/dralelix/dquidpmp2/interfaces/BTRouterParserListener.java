package com.dralelix.dquidpmp2.interfaces;

import com.dralelix.dquidpmp2.btrouter.commandreply.BTRouterCommandReply;
import com.dralelix.dquidpmp2.btrouter.event.BTRouterEvent;

/**
 * Interface for a parser listener
 */
public interface BTRouterParserListener {
    /**
     * Method called when the parser recognizes a command reply
     * @param commandReply
     */
    boolean onCommandReplyReceived(BTRouterCommandReply commandReply);

    /**
     * Method called when the parser recognizes an event
     * @param event
     */
    boolean onEventReceived(BTRouterEvent event);
}
