package com.dralelix.dquidpmp2.interfaces;

import com.dralelix.dquidpmp2.core.PMP2;

/**
 * Listener for PMP2Manager events
 */
public interface DQPMP2ManagerListener {
    /**
     * Method called when a new PMP2 unit is discovered
     * @param unit
     */
    void onNewPMP2Discovered(PMP2 unit);

    /**
     * Method called when an error occurs
     * @param e
     */
    void onErrorOccurred(Error e);
}
