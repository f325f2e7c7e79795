package com.dralelix.sdk.core;

/**
 * Class to implement an Analog Channel
 *
 */
class AnalogicChannel extends DQV2Channel {
    AnalogicChannel() {
        super();
    }

    AnalogicChannel(int chId){
        super(chId);

        channelType = 1;
    }
}
