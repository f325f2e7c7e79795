/*
 * Single process-wide registry. At startup it builds the discoverers, hardware modules and driver
 * modules and keys them, and it lets more be added by class at runtime. It keeps get-or-create
 * maps of units by serial and objects by id, and it stores strings in the app's private
 * preferences once a context is set. Every module it creates gets CoreLogic.MAIN_INSTANCE as
 * listener, and all methods except the context accessors and isClassLoaded are synchronized on the
 * one instance.
 */
package com.dralelix.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.dralelix.sdk.utils.DQLog;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In a way, this is like a "shared memory". Only one instance exists and it is globally
 * visible. Simply reference SharedObjects.MAIN_INSTANCE.<moduleName>
 */
enum SharedObjects {
	/* The single instance */
	MAIN_INSTANCE
	;
	
	private Context appCtx = null;
	SparseArray<Discoverer> availableDiscoverers = new SparseArray<Discoverer>();
	SparseArray<DriverModule> availableDriverModules = new SparseArray<DriverModule>();
	SparseArray<HardwareModule> availableHardwareModules = new SparseArray<HardwareModule>();
	/**
	 * Copied from availableDiscoverers in the constructor; discoverers added later by loadModule
	 * go only into availableDiscoverers.
	 */
	SparseArray<Discoverer> enabledDiscoverers = null;

	/* All the registered units. Units can exist even though they are not discovered */
	private ConcurrentHashMap<String, DQUnit> unitsBySerial = new ConcurrentHashMap<String, DQUnit>();
	/* All the registered objects. Objects can exist even though they are not discovered */
	private ConcurrentHashMap<String, DQObject> objectsById = new ConcurrentHashMap<String, DQObject>();
	
	SharedObjects() {
		/* Declared available modules (discoverers, drivers, transceivers... any module) */
		Discoverer ed = new TestDiscoverer(CoreLogic.MAIN_INSTANCE);
		Discoverer ed2 = new BLEDiscoverer(CoreLogic.MAIN_INSTANCE);
		Discoverer ed3 = new Bluetooth21Discoverer(CoreLogic.MAIN_INSTANCE);
		Discoverer ed4 = new MqttDiscoverer(CoreLogic.MAIN_INSTANCE);
		availableDiscoverers.put(ed.getIdentifier(), ed);
		availableDiscoverers.put(ed2.getIdentifier(), ed2);
		availableDiscoverers.put(ed3.getIdentifier(), ed3);
		availableDiscoverers.put(ed4.getIdentifier(), ed4);
		// clone gives a separate array that holds the same Discoverer objects, so adding or
		// removing entries in one array does not change the other.
		enabledDiscoverers = availableDiscoverers.clone();

		HardwareModule hm = new TestHardwareModule();
		HardwareModule hm2 = new BluetoothLEHardwareModule();
		HardwareModule hm3 = new Bluetooth21HardwareModule();
		hm.setListener(CoreLogic.MAIN_INSTANCE);
		hm2.setListener(CoreLogic.MAIN_INSTANCE);
		hm3.setListener(CoreLogic.MAIN_INSTANCE);
		availableHardwareModules.put(0, hm);
		availableHardwareModules.put(1, hm2);
		availableHardwareModules.put(2, hm3);

		// The MQTT module is registered under key 3 only when both Paho classes can be found at
		// runtime; otherwise that key stays empty.
		if (isClassLoaded("org.eclipse.paho.android.service.MqttAndroidClient") && isClassLoaded("org.eclipse.paho.client.mqttv3.MqttCallback")) {
			HardwareModule hm4 = new MqttHardwareModule();
			hm4.setListener(CoreLogic.MAIN_INSTANCE);
			availableHardwareModules.put(3, hm4);
		}
		
		DraleLixIODriverModule dm1 = new DraleLixIODriverModule();
		DraleLixIOGprsDriverModule dm2 = new DraleLixIOGprsDriverModule();
		DraleLixV2DriverModule dm3 = new DraleLixV2DriverModule();
		dm1.setListener(CoreLogic.MAIN_INSTANCE);
		dm2.setListener(CoreLogic.MAIN_INSTANCE);
		dm3.setListener(CoreLogic.MAIN_INSTANCE);
		availableDriverModules.put(dm1.getIdentifier(), dm1);
		availableDriverModules.put(dm2.getIdentifier(), dm2);
		availableDriverModules.put(dm3.getIdentifier(), dm3);
	}
	
	/**
	 * Throws instead of returning null, so callers cannot mistake an unset context for a usable
	 * one.
	 */
	Context getAppCtx() throws DQNullContextException {
		if (appCtx == null)
			throw new DQNullContextException();
		return appCtx;
	}
	
	void setAppCtx(Context appCtx) throws DQNullContextException {
		if (appCtx == null)
			throw new DQNullContextException();
		this.appCtx = appCtx;
	}
	
	/**
	 * Instantiates a module class by reflection and registers it under its own identifier. The
	 * first matching supertype wins, tested as Discoverer, then HardwareModule, then DriverModule.
	 * A discoverer needs a declared constructor that takes a DiscovererListener and gets CoreLogic
	 * through it; the other two need a no-argument constructor and get their listener through
	 * setListener. Returns false when the class matches none of these types, when the identifier
	 * is already taken (the first registration stays), or when reflection throws, which is logged.
	 */
	@SuppressWarnings("unchecked")
	synchronized boolean loadModule(Class<?> module) {
		try 
		{
			if (Discoverer.class.isAssignableFrom(module)) {
				Constructor<?> constructor = module.getDeclaredConstructor(new Class<?>[] { DiscovererListener.class });
				Discoverer newInstance = (Discoverer) constructor.newInstance(new Object[] { CoreLogic.MAIN_INSTANCE });
				if (availableDiscoverers.get(newInstance.getIdentifier()) == null) {
					availableDiscoverers.put(newInstance.getIdentifier(), newInstance);
					return true;
				}
			}
			else if (HardwareModule.class.isAssignableFrom(module)) {
				Constructor<?> constructor = module.getDeclaredConstructor();
				HardwareModule newInstance = (HardwareModule) constructor.newInstance();
				if (availableHardwareModules.get(newInstance.getIdentifier()) == null) {
					newInstance.setListener(CoreLogic.MAIN_INSTANCE);
					availableHardwareModules.put(newInstance.getIdentifier(), newInstance);
					return true;
				}
			}
			else if (DriverModule.class.isAssignableFrom(module)) {
				Constructor<?> constructor = module.getDeclaredConstructor();
				DriverModule newInstance = (DriverModule) constructor.newInstance();
				if (availableDriverModules.get(newInstance.getIdentifier()) == null) {
					newInstance.setListener(CoreLogic.MAIN_INSTANCE);
					availableDriverModules.put(newInstance.getIdentifier(), newInstance);
					return true;
				}
			}
		} 
		catch (Exception e) {
			DQLog.e("SharedObjects", "Unable to load module {}: {}", module.getName(), String.valueOf(e));
		}
		return false;
	}
	
	/**
	 * ConcurrentHashMap rejects null keys, so serial must not be null; an unknown serial yields
	 * null.
	 */
	synchronized DQUnit getDQUnitFromSerial(String serial) {
		return MAIN_INSTANCE.unitsBySerial.get(serial);
	}
	
	/**
	 * Get-or-create. This method and the other register methods lock the same instance, so two
	 * callers asking for the same new serial get the same DQUnit.
	 */
	synchronized DQUnit obtainDQUnitFromSerial(String serial) {
		DQUnit unit = getDQUnitFromSerial(serial);
		if (unit == null) {
			unit = new DQUnit(serial);
			MAIN_INSTANCE.unitsBySerial.put(serial, unit);
		}
		return unit;
	}

	synchronized void removeDQUnitFromRegister(String serial) {
		MAIN_INSTANCE.unitsBySerial.remove(serial);
	}

	synchronized DQObject getDQObjectFromId(String id) {
		if (!MAIN_INSTANCE.objectsById.containsKey(id))
			return null;
		return MAIN_INSTANCE.objectsById.get(id);
	}
		
	synchronized DQObject obtainDQObjectFromId(String id) {
		DQObject obj = getDQObjectFromId(id);
		if (obj == null) {
			obj = new DQObject(id);
			MAIN_INSTANCE.objectsById.put(id, obj);
		}
		return obj;
	}

	synchronized void removeAllObjects() {
		MAIN_INSTANCE.objectsById.clear();
	}

	/**
	 * Returns the map's live values view, not a copy: later additions and removals show through
	 * it, and the lock does not cover the caller's iteration.
	 */
	synchronized Collection<DQObject> getAllDQObjects() {
		return objectsById.values();
	}

	synchronized void removeDQObjectFromRegister(String id) {
		MAIN_INSTANCE.objectsById.remove(id);
	}

	/**
	 * Clears every key in the SDK's preferences file, which is named after the package plus
	 * "-DraleLixSdk". commit writes synchronously and returns whether it succeeded; the method
	 * returns false when no context is set.
	 */
	synchronized boolean deleteCache() {
		try {
			Context ctx = getAppCtx();
			SharedPreferences.Editor sharedPrefsEditor = ctx.getSharedPreferences(ctx.getPackageName() + "-" + "DraleLixSdk", Context.MODE_PRIVATE).edit();
			sharedPrefsEditor.clear();
			return sharedPrefsEditor.commit();
		} catch (DQNullContextException e) {
			return false;
		}
	}
	
	synchronized boolean deleteCache(String key) {
		try {
			Context ctx = getAppCtx();
			SharedPreferences.Editor sharedPrefsEditor = ctx.getSharedPreferences(ctx.getPackageName() + "-" + "DraleLixSdk", Context.MODE_PRIVATE).edit();
			sharedPrefsEditor.remove(key);
			return sharedPrefsEditor.commit();
		} catch (DQNullContextException e) {
			return false;
		}
	}
	
	/**
	 * Returns null both when the key is absent and when no context is set, so callers cannot tell
	 * the two cases apart.
	 */
	synchronized String readStringFromCache(String key) {
		SharedPreferences sharedPrefs;
		try {
			Context ctx = getAppCtx();
			sharedPrefs = ctx.getSharedPreferences(ctx.getPackageName() + "-" + "DraleLixSdk", Context.MODE_PRIVATE);
			return sharedPrefs.getString(key, null);
		} catch (DQNullContextException e) {
			return null;
		}
	}
	
	/**
	 * Writes to the same preferences file that the delete and read methods use; false means either
	 * no context or a failed commit.
	 */
	synchronized boolean saveToCache(String key, String stringToStore) {
		try {
			Context ctx = MAIN_INSTANCE.getAppCtx();
			SharedPreferences.Editor sharedPrefsEditor = ctx.getSharedPreferences(ctx.getPackageName() + "-" + "DraleLixSdk", Context.MODE_PRIVATE).edit();
			sharedPrefsEditor.putString(key, stringToStore);
			return sharedPrefsEditor.commit();
		} catch (DQNullContextException e) {
			return false;
		}
	}
	
	/**
	 * Class.forName never yields null, so finding the class returns true; the call also loads and
	 * initializes that class.
	 */
	private boolean isClassLoaded(String className) {
		try {
			Class<?> cls = Class.forName(className);

			if(cls!=null) {
				return true;
			}
		} catch (ClassNotFoundException e) {
			return false;
		}

		return false;
	}
}
