package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import java.util.HashSet;

/**
 * Contains all-and-only-the-SDK-needed information and references to manage a DQUnit.
 * <br>All the attributes must not be changed from outside
 */
public class DQUnit {


    private static final String TAG = "DQUnit";

    //unique serial, if any, to be shown to the user
    String serial = null;

    //module managing the connection to some HW
    HardwareModule hardwareModule;

    //module managing the code for the data exchange
    DriverModule driverModule;

    //true if the unit is connected to the mobile phone
    boolean connected = false;

    //a crypter, if any
    Crypter crypter = null;
    
    //the identifier of the owner
    String objectId = null;

    HashSet<HardwareIdentifier> hardwareIdentifiers = null;

    DQV2ProtocolManager protocolManager;

    /**
     * Sets a default crypter that does no encryption
     */
    private DQUnit () {
        // Every unit starts with a crypter that does no encryption, so crypter is non-null unless
        // replaced.
        crypter = new NullCrypter();
    }

    /**
     * Creates a unit with the given serial
     */
    DQUnit (String serial) {
        this ();
        this.serial = serial;
        hardwareIdentifiers = new HashSet<HardwareIdentifier> ();
        // The protocol manager is handed this unit before the hardware module, driver module and
        // objectId are set.
        protocolManager = new DQV2ProtocolManager (this);
    }

    /**
     * Tells whether this unit has its hardware module, driver module and owner set
     * @return true if the unit is ready
     */
    synchronized boolean isReady () {
        // objectId is needed because the data translator resolves the owning DQObject from it.
        boolean ready = (hardwareModule != null) && (driverModule != null) && (objectId != null);

        return ready;
    }
    
    boolean connect () {
    	// false means either already connected or no hardware module. Callers cannot tell the two
    	// apart.
    	if (connected)
    		return false;

    	DQLog.d(TAG, "DQUnit ({}) calling connect on its hw module", serial);
		 
    	return (hardwareModule != null) ? hardwareModule.connect(this) : false;
	}
    
    boolean disconnect () {
    	// false means either not connected or no hardware module.
    	if (!connected)
    		return false;

    	DQLog.d(TAG, "DQUnit ({}) calling disconnect on its hw module", serial);

    	return (hardwareModule != null) ? hardwareModule.disconnect(this) : false;
    }

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof DQUnit))
			return false;
		
		DQUnit otherUnit = (DQUnit)o;
		// Units are equal when serials match. Two null serials are treated as matching.
		return (otherUnit.serial == null) ? (this.serial == null) : otherUnit.serial.equals(this.serial);
	}

	@Override
	public int hashCode() {
		return (serial == null) ? 0 : serial.hashCode();
	}

	public HashSet<HardwareIdentifier> getHardwareIdentifiers () {
        return hardwareIdentifiers;
    }
	
}
