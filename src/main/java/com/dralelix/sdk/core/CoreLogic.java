/*
 * Routes events between discovery, server lookups, hardware modules and driver modules for DQUnits
 * and their DQObjects, with the single enum constant serving as the shared hub. A discovered
 * serial gets a DQUnit and a server info request. The info reply picks a hardware module and a
 * driver module, registers this hub as their listener, and requests object info when the DQObject
 * is not ready. Hardware events are passed to the unit's driver module, while driver events update
 * DQObject state and notify DQManager. Object listener callbacks are posted to one dedicated
 * handler thread, not run on the caller's thread.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.dralelix.sdk.utils.DQLog;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

enum CoreLogic implements DiscovererListener,DriverModuleListener, HardwareModuleListener,ServerRequestsListener{

	MAIN_INSTANCE;
	
	private static final String TAG="CoreLogic";
	
	/**
	 * Owns the looper behind mCallbackHandler, so every posted listener callback runs in order on
	 * this one thread.
	 */
	private HandlerThread mHandlerThread = new HandlerThread("com.dralelix.sdk.core.CoreLogic.mHandlerThread");
	private Handler mCallbackHandler;

	/* When true, https requests accept a certificate whose host name does not match (RemoteRequest) */
	boolean allowSSLCertificateHostnameMismatch = false;
	
	/**
	 * The thread must be started before getLooper is called, because getLooper returns null for a
	 * thread that has not been started.
	 */
	CoreLogic(){
		mHandlerThread.start();
		mCallbackHandler=new Handler(mHandlerThread.getLooper());
	}
	
	
	
	@Override
	public void onACKReceived(final DQObject dqObject,final DQRequest dqRequest){
		
		dqObject.onRequestACKed(dqRequest);
		
		
	}

	@Override
	public void onACKError(final DQObject dqObject,final DQRequest dqRequest,final DQError error){
		
		dqObject.onRequestACKError(dqRequest, error);
	}
	

	@Override 
	public void onConnection(HardwareModule hardwareModule, DQUnit dralelixUnit) {

		// Null or not-ready units are logged and dropped, so the unit's driver module is reached
		// only for ready units.
		if (dralelixUnit==null || !dralelixUnit.isReady()){
			DQLog.e(TAG,"Received onConnection() for a null or not ready DQUnit: {}",dralelixUnit);
			return;
		}
		dralelixUnit.driverModule.onConnection(dralelixUnit);
		
		return;
	}

	@Override
	public void onDisconnection(HardwareModule hardwareModule,	DQUnit dralelixUnit) {

		if (dralelixUnit==null || !dralelixUnit.isReady()){
			DQLog.e(TAG,"Received onDisconnection() for a null or not ready DQUnit: {}",dralelixUnit);
			return;
		}

		
		dralelixUnit.driverModule.onDisconnection(dralelixUnit);
		
		return;

	}

	@Override
	public boolean sendData(DQUnit dralelixUnit, byte[] data){

		// A driver module sends bytes through this method, which routes them to the unit's own
		// hardware module and returns that module's result; a null unit is not checked here.
		return dralelixUnit.hardwareModule.sendData(dralelixUnit,data);
		

	}

	@Override
	public void onDataReceived(HardwareModule hardwareModule, DQUnit dralelixUnit,byte[] data) {

		if (dralelixUnit==null || !dralelixUnit.isReady()){
			DQLog.wtf(TAG,"Received onDataReceived() for a null or not ready DQUnit: {}",dralelixUnit);
			return;
		}

		dralelixUnit.driverModule.onDataReceivedFromUnit(dralelixUnit, data);
		
		
		return;

	}

	@Override
	public void onHardwareError(HardwareModule hardwareModule, DQUnit dralelixUnit,DQError error) {


		if (dralelixUnit==null || !dralelixUnit.isReady()){
			// The error must be non-null, since its description is read even when the unit is
			// rejected.
			DQLog.e(TAG,"Received onHardwareError() (Error: {}) for a null or not ready DQUnit: {}",error.description,dralelixUnit);
			return;
		}

		DQLog.e(TAG,"HardwareModule {} threw an error communicating with unit {}: {}",hardwareModule.getClass().getName(),dralelixUnit.serial,error.description);
		// A hardware error on a ready unit is treated as fatal for that link and the unit is
		// disconnected.
		dralelixUnit.disconnect();

		return;
	}

	
	
	@Override
	public void onDriverError(DriverModule driverModule, DQUnit dralelixUnit, DQError error) {

		
		// Driver errors are only logged; no object, manager or listener state changes.
		DQLog.e(TAG,error.description);
		
		return;
	}

	@Override
	public void onDQPropertiesAvailable(DriverModule driverModule, DQUnit dquUnit, List<DQProperty> properties) {

		// Properties are attached to the object registered under the unit's objectId; the unit
		// itself must be non-null.
		final DQObject dqObject=SharedObjects.MAIN_INSTANCE.getDQObjectFromId(dquUnit.objectId);
		
		if (dqObject!=null) {
			
			if (properties!=null){
				dqObject.registerNewProperties(dquUnit, properties);
				
				// For an object that is already connected, the new properties are followed by a
				// reconnect of the unit instead of a manager or listener notice.
				if (dqObject.connected) {
					//Trigger connection in the unit again
					boolean connectRequestSuccess=dquUnit.connect();

					if (!connectRequestSuccess){
						DQLog.w(TAG,"Connect request to unit {} failed",dquUnit.serial);
					}
					
					
				} else{
					
					DQManager.MAIN_INSTANCE.onObjectPropertiesUpdated(dqObject);
					if (dqObject.listener!=null){

						// The listener is checked again inside the runnable, because it can change
						// between posting and running on the handler thread.
						mCallbackHandler.post(new Runnable() {
							
							@Override
							public void run() {
								if (dqObject.listener!=null) dqObject.listener.onPropertiesUpdated();
							}
						});
						
					}
				}
				
				
				if (dqObject.isReady()){
					DQLog.d(TAG,"DQObject ({}) received new properties", dquUnit.objectId);		
				} else{
					DQLog.d(TAG,"DQObject ({}) ) received properties but it is not yet ready", dquUnit.objectId);
				}
			} else{
				DQLog.e(TAG,"Trying to register a null list of  DQProperties for DQObject (Name: {} , id:{})" ,dqObject.getName() ,dqObject.getObjectId() );
			}
		} else{
			DQLog.e(TAG,"Received properties for unregistered object ({})", dquUnit.objectId);		
		}
	}


	@Override
	public void onDQPropertyValueUpdate(DQObject object,Map<DQProperty, List<DQData>> data) {

		// Each property's data list is logged value by value at debug level, so the map and every
		// list in it must be non-null.
		Iterator<DQProperty> iterator=data.keySet().iterator();

		while (iterator.hasNext()){
			List<DQData> rawData=data.get(iterator.next());
			for (DQData dqData:rawData){
				DQLog.d(TAG,dqData.getStringValue());
			}
		}

		//Let the object handle the data
		object.onPropertiesReceivedData(data);



	}


	@Override
	public void onDQUnitConnected(DriverModule driverModule, DQUnit dralelixUnit) {

		if (dralelixUnit==null){
			DQLog.e(TAG,"Received onDQUnitConnected() for a null dralelixUnit");
			return;
		}

		// The unit is flagged connected before the object lookup, so the flag stays set even when
		// the object is missing or not ready.
		dralelixUnit.connected=true;

		
		final DQObject dqObject=SharedObjects.MAIN_INSTANCE.getDQObjectFromId(dralelixUnit.objectId);

		if (dqObject==null || !dqObject.isReady()){
			DQLog.e(TAG,"Received onConnection() for a dralelixUnit referring to null or not ready DQObject: {}",dqObject);
			return;
		}
		
		// The object's state is captured before onDQUnitStatusChanged, so the branch below
		// compares against the state that existed before this unit's change.
		final boolean objectAlreadyConnected=dqObject.connected;
		
		dqObject.onDQUnitStatusChanged(dralelixUnit);
		
		// Example: for an object with two units, the first unit to connect fires onObjectConnected
		// and onConnectionEstablished, and the second unit fires onPropertiesUpdated.
		if (!objectAlreadyConnected){
			DQManager.MAIN_INSTANCE.onObjectConnected(dqObject);
			if (dqObject.listener!=null){
				mCallbackHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (dqObject.listener!=null) dqObject.listener.onConnectionEstablished();
					}
				});
				
			}
		}else if (objectAlreadyConnected) {


			DQManager.MAIN_INSTANCE.onObjectPropertiesUpdated(dqObject);
			if (dqObject.listener!=null){
				mCallbackHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (dqObject.listener!=null) dqObject.listener.onPropertiesUpdated();
					}
				});
				
			}
		}

		
		

		return;
	}



	@Override
	public void onDQUnitDisonnected(DriverModule driverModule, DQUnit dralelixUnit) {


		if (dralelixUnit==null){
			DQLog.e(TAG,"Received onDQUnitDisonnected() for a null dralelixUnit");
			return;
		}

		// The unit is cleared before the lookup, so it reads as disconnected even if its object
		// cannot be found.
		dralelixUnit.connected=false;




		final DQObject dqObject=SharedObjects.MAIN_INSTANCE.getDQObjectFromId(dralelixUnit.objectId);

		if (dqObject==null || !dqObject.isReady()){
			DQLog.e(TAG,"Received onDisconnection() for a dralelixUnit referring to null or not ready DQObject: {}",dqObject);
			return;
		}
		
		final boolean objectAlreadyConnected=dqObject.connected;
		
		dqObject.onDQUnitStatusChanged(dralelixUnit);
		
		//Was connected and is no longer?
		if (objectAlreadyConnected && !dqObject.connected){

			// Reached only when the object's connected flag went from true to false across
			// onDQUnitStatusChanged; a unit dropping while the object stays connected notifies no
			// one.
			DQManager.MAIN_INSTANCE.onObjectDisonnected(dqObject);
			
			if (dqObject.listener!=null){
				mCallbackHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (dqObject.listener!=null) dqObject.listener.onDisconnection();
					}
				});
				
			}

		}



		return;
	}



	
	
	
	

	@Override
	public void onDQUnitDiscovered(String serial,HardwareIdentifier hardwareIdentifier) {


		DQLog.d(TAG,"DQUnit discovered (serial: {} , HW ID: {})",serial,hardwareIdentifier);

		//Add DQUnit to available devices
		DQUnit dralelixUnit=SharedObjects.MAIN_INSTANCE.obtainDQUnitFromSerial(serial);
		// The unit found or created for this serial gains the identifier, and every discovery
		// starts a server info request whose reply arrives in onDQUnitInfoReceived or
		// onRequestErrorForSerial.
		dralelixUnit.hardwareIdentifiers.add(hardwareIdentifier);

		//Retrieve info for this device
		ServerRequests.MAIN_INSTANCE.getDQUnitInfoForSerial(serial);

		return;

	}

	@Override
	public void onDiscoveryError(DQError error) {


		DQLog.e(TAG,error.description);

		// After logging, the discovery error is passed to DQManager unchanged.
		DQManager.MAIN_INSTANCE.onDiscoveryError(error);

		return;

	}






	
	/**
	 * This method and onDQObjectInfoReceived synchronize on the enum constant, so the two replies
	 * never run together; the other callbacks are not synchronized.
	 */
	@Override
	public synchronized void onDQUnitInfoReceived(String serial, String dqObjectId,List<Integer> availableHardwareModules,List<Integer> availableDriverModules) {

		DQLog.d(TAG,"DQUnit info received (serial: {} , DQObject ID: {})",serial,dqObjectId);
		
		DQUnit dquUnit=SharedObjects.MAIN_INSTANCE.getDQUnitFromSerial(serial);
		
		if (dquUnit==null){
			DQLog.e(TAG,"Received info for nonexistant DQUnit ({})",serial);
			return;

		}

		// The object id is stored before modules are checked, so a unit with no usable modules
		// still keeps it.
		dquUnit.objectId=dqObjectId;
		

		// Both module lists must be non-null and non-empty, or the unit is left without modules.
		if (!(availableHardwareModules!=null && availableHardwareModules.size()>0 && availableDriverModules!=null && availableDriverModules.size()>0)){
			
			
			DQLog.i(TAG,"No suitable HW/DRV module found for DQUnit {} (Obj ID: {})",serial,dqObjectId);
			return;
		}
		
		//Select preferred HW/DRV
		HardwareModule preferredHardwareModule=null;

		// The first id in server order that maps to a module which is available and has an enabled
		// connectivity type wins; for example, with ids [3,1] where 3 is unavailable and 1 is
		// available and enabled, module 1 is chosen.
		for (Integer id: availableHardwareModules){

			HardwareModule hwModule=SharedObjects.MAIN_INSTANCE.availableHardwareModules.get(id);

			if (hwModule!=null){
				
				if (hwModule.isAvailable()){
					
					if (hwModule.getDQConnectivityType()!=null && hwModule.getDQConnectivityType().isEnabled){
						DQLog.i(TAG,"HardwareModule {}  (id '{}') was specified by server and it is available, chosing it as preferred",hwModule.getClass().getName(),id);
						preferredHardwareModule=hwModule;
						break;
					}
					
					DQLog.i(TAG,"HardwareModule {} (id '{}') was specified by server and is available but user explicitly disabled it, discarding it",hwModule.getClass().getName(),id);
				}
				
				DQLog.i(TAG,"HardwareModule {} (id '{}') was specified by server but it is not available, discarding it",hwModule.getClass().getName(),id);
				continue;
			}
		
			// Logged only when the id has no entry in availableHardwareModules.
			DQLog.i(TAG,"HwModule with id '{}' was specified by server, but there is no HardwareModule with this id",id);
	
		}
		
		if (preferredHardwareModule==null){
			DQLog.e(TAG,"No preferred hardware module found for DQUnit ({})",serial);
			return;
		}
		
		dquUnit.hardwareModule=preferredHardwareModule;
		// Registering this hub as listener makes the hardware callbacks above arrive here for this
		// unit.
		dquUnit.hardwareModule.setListener(this);
		
		
		
		//Just retrieve the first element of available DRV modules and put in preferredDriverModule
		Integer preferredDriver=availableDriverModules.get(0);
		// Only the first driver id is looked up; if it has no module, the unit keeps its hardware
		// module but gets no driver.
		DriverModule preferredDriverModule=SharedObjects.MAIN_INSTANCE.availableDriverModules.get(preferredDriver);
		
		if (preferredDriverModule!=null){
			
			dquUnit.driverModule=preferredDriverModule;
			dquUnit.driverModule.setListener(this);

			
			//Get or create the defined object
			
			DQObject dqObject= SharedObjects.MAIN_INSTANCE.obtainDQObjectFromId(dqObjectId);

			//Inform the selected driver module
			dquUnit.driverModule.onDQUnitAvailable(dquUnit);

			
			// The driver already knows the unit at this point; an unready object triggers an
			// object info request answered in onDQObjectInfoReceived, and a ready one is announced
			// to the manager at once.
			if (!dqObject.isReady()){
				//Retrieve info for this object
				ServerRequests.MAIN_INSTANCE.getDQObjectInfoForId(dqObjectId);
			} else{

				//Reregister the known object to notify the manager that it is available
				DQManager.MAIN_INSTANCE.onNewObjectDiscovered(dqObject);

			}

		} else{
			DQLog.e(TAG,"No preferred driver module found for DQUnit ({})",serial);
			return;
			
		}
		
		
		
		return;
	}





	@Override
	public synchronized void onDQObjectInfoReceived(DQObject object) {

		DQLog.d(TAG,"DQObject info received (id: {}, name: {}, lat: {}, lon: {})",object.getObjectId(),object.getName(),object.getLat(),object.getLon());
		
		// The received object supplies only its id and the log fields; the manager is given the
		// instance already registered under that id.
		DQObject dqObject=SharedObjects.MAIN_INSTANCE.getDQObjectFromId(object.getObjectId());
		
		if (dqObject!=null){
			DQManager.MAIN_INSTANCE.onNewObjectDiscovered(dqObject);
		}else{
			DQLog.wtf(TAG,"Received info for nonexistant DQObject ({})",object.getObjectId());
			return;
		}



		return;


	}

	

	

	@Override
	public void onRequestErrorForSerial(String serial, DQError error) {

				// Only a timeout is acted on: the unit is removed from the register and DQManager
				// gets a new timeout error naming the serial, while other codes are only logged.
				if (error.code==DQError.E_TIMEOUT){
					DQLog.d(TAG,error.description);
					
					SharedObjects.MAIN_INSTANCE.removeDQUnitFromRegister(serial);
					
					DQManager.MAIN_INSTANCE.onErrorOccurred(new DQError(DQError.E_TIMEOUT,"Requesting info for serial "+serial));
					
					return;
				}

		DQLog.wtf(TAG,"Unhandled error: {} (code {})",error.description,error.code);
		return;
	}





	@Override
	public void onRequestErrorForDQObjectId(String objectId, DQError error) {

				// As with serials, only a timeout removes the object from the register and reports
				// to DQManager; other codes are only logged.
				if (error.code==DQError.E_TIMEOUT){
					DQLog.d(TAG,error.description);
					
					SharedObjects.MAIN_INSTANCE.removeDQObjectFromRegister(objectId);
					
					DQManager.MAIN_INSTANCE.onErrorOccurred(new DQError(DQError.E_TIMEOUT,"Requesting info for object "+objectId));
					
					return;
				}

		DQLog.wtf(TAG,"Unhandled error: {} (code {})",error.description,error.code);
		return;


	}


}
