package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import com.dralelix.sdk.utils.DQLog;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The DQManager class is the main interface to the DraleLix SDK.
 * <p>
 * Use the DQManager class to
 * <ul>
 * <li>obtain the SDK version with {@link #getSdkVersion()}</li>
 * <li>listen to events dispatched by the SDK with {@link #setListener(DQManagerListener)}</li>
 * <li>specify which discoverers to use with {@link #enableOnlyDiscoverers(SparseArray)} and {@link #enableAllDiscoverers()}</li>
 * <li>start the discoverer(s) with {@link #startDiscovering()} and stop them with {@link #stopDiscovering()}</li>
 * <li>obtain a collection of the known DQ Objects with {@link #knownObjects()}</li>
 * <li>upload data with {@link #uploadData(DQDataUploadRequestListener, DQObject, DQProperty, DQData, boolean)}</li>
 * <li>set an OAuth access token with {@link #setOAuthAccessToken(String, long)}</li>
 * </ul>
 */
public enum DQManager {
    /**
     * The single constant makes this an enum singleton; its constructor runs once, when the class
     * is first used, and that is when the callback thread starts.
     */
    MAIN_INSTANCE;

    /* The listener to which events will be dispatched (assigned and changed through {@link #setListener(DQManagerListener)}) */
    private DQManagerListener listener;

    private final String TAG = "DQManager";

    /* All callbacks to the listener will be done on the thread of this callback handler ({@link #mHandlerThread}) and are thus NOT performed on the main thread. */
    private HandlerThread mHandlerThread = new HandlerThread("com.dralelix.sdk.core.DQManager.mHandlerThread");
    /**
     * Bound to the looper of mHandlerThread, so all posted callbacks run one at a time on that
     * thread, in the order they were posted.
     */
    private Handler mCallbackHandler;

    /**
     * Creates its internal handlerThread and callbackHandler
     */
    DQManager() {
        // The thread must be started before getLooper() is called, because
        // HandlerThread.getLooper() returns null for a thread that is not alive. Nothing in this
        // class ever quits the thread.
        mHandlerThread.start();
        mCallbackHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * Set the listener which will receive {@link DQManager} events.
     * <p>
     * The listener's callbacks are called on an internal callback handler thread, not on the Android main thread.
     * Calls that must run on the main thread should be wrapped, e.g. in <code>android.os.Handler.post()</code>.
     *
     * @param listener the {@link DQManagerListener} to receive {@link DQManager} events
     * @throws DQNullContextException when the application context provided by the listener cannot be used
     */
    public void setListener(DQManagerListener listener) throws DQNullContextException {
        // The listener is stored before the context is requested, so it stays set even if
        // setAppCtx throws. Passing null clears the listener and leaves the stored context
        // untouched.
        this.listener = listener;
        if (this.listener != null)
            SharedObjects.MAIN_INSTANCE.setAppCtx(this.listener.provideApplicationContext());
    }

    /**
     * Configure the SDK to only use the given discoverer class(es) to search/discover for DQuids in the environment.
     * <p>
     * Discoverers take care of searching for DraleLix Objects in the environment.
     * Processing stops as soon as a discoverer turns out to be already enabled.
     *
     * @param discovererClasses the class(es) of the discoverer(s) to enable
     */
    public void enableOnlyDiscoverers(SparseArray<Class<?>> discovererClasses) {
        /* Make us a fresh sparse array of Discoverers */
        SharedObjects.MAIN_INSTANCE.enabledDiscoverers = new SparseArray<Discoverer>();
        // enabledDiscoverers is already replaced at this point, so an early return or skipped
        // class leaves only the discoverers added so far.
        for (int i = 0; i < discovererClasses.size(); i++) {
            Discoverer found = null;
            Discoverer tmpDis;
			/* Get the class to instantiate */
            Class<?> cl = discovererClasses.get(discovererClasses.keyAt(i));
			/* Reuse an available discoverer of this class, instantiate one when there is none. */
            try {
                for (int j = 0; j < SharedObjects.MAIN_INSTANCE.availableDiscoverers.size(); j++) {
                    tmpDis = SharedObjects.MAIN_INSTANCE.availableDiscoverers.get(SharedObjects.MAIN_INSTANCE.availableDiscoverers.keyAt(j));
                    // Requires an exact class match, so a subclass of cl does not reuse an
                    // available instance.
                    if (tmpDis.getClass().equals(cl)) {
                        found = tmpDis;
                        break;
                    }
                }
                /* If not found, instantiate it */
                if (found == null) {
                    // The class needs a constructor taking a DiscovererListener, and CoreLogic
                    // receives its events. A new instance is only added to enabledDiscoverers, not
                    // to availableDiscoverers. Any exception skips this class without a report.
                    found = ((Discoverer) cl.getDeclaredConstructor(DiscovererListener.class).newInstance(CoreLogic.MAIN_INSTANCE));
                }
                /* Stop if it is already enabled, otherwise add it */
                if (SharedObjects.MAIN_INSTANCE.enabledDiscoverers.get(found.getIdentifier()) != null) {
                    // This returns rather than continuing, so every later class is dropped. For
                    // example, classes A, A, B enable only A.
                    return;
                }
                SharedObjects.MAIN_INSTANCE.enabledDiscoverers.put(found.getIdentifier(), found);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Configure the SDK to use all available discoverers to search/discover for DQuids in the environment.
     */
    public void enableAllDiscoverers() {
        // SparseArray.clone() makes a shallow copy: both arrays share the same Discoverer
        // instances, but later puts or removes on one array do not change the other.
        SharedObjects.MAIN_INSTANCE.enabledDiscoverers = SharedObjects.MAIN_INSTANCE.availableDiscoverers.clone();
    }

    /**
     * Starts the discoverer(s) which are enabled by {@link #enableAllDiscoverers()} or {@link #enableOnlyDiscoverers(SparseArray)}
     * and whose connectivity type is enabled.
     * <p>
     * Newly discovered objects are reported through {@link DQManagerListener#onNewObjectDiscovered(DQObject)}
     * on the listener set with {@link #setListener(DQManagerListener)}.
     */
    public void startDiscovering() {
        DQLog.d(TAG, "startDiscovering()");
        Discoverer discoverer;
        for (int i = 0; i < SharedObjects.MAIN_INSTANCE.enabledDiscoverers.size(); i++) {
            discoverer = SharedObjects.MAIN_INSTANCE.enabledDiscoverers.get(SharedObjects.MAIN_INSTANCE.enabledDiscoverers.keyAt(i));
            // Discoverers with no connectivity type, or with a disabled one, are skipped.
            // stopDiscovering() still calls stop on every enabled discoverer.
            if (discoverer.getDQConnectivityType() != null && discoverer.getDQConnectivityType().isEnabled) {
                discoverer.startDiscovering();
            }
        }
    }

    /**
     * Stops the discoverer(s) which are enabled by {@link #enableAllDiscoverers()} or {@link #enableOnlyDiscoverers(SparseArray)}
     */
    public void stopDiscovering() {
        DQLog.d(TAG, "stopDiscovering()");
        for (int i = 0; i < SharedObjects.MAIN_INSTANCE.enabledDiscoverers.size(); i++) {
            SharedObjects.MAIN_INSTANCE.enabledDiscoverers.get(SharedObjects.MAIN_INSTANCE.enabledDiscoverers.keyAt(i)).stopDiscovering();
        }
    }

    // ********************************************************************* LISTENER DISPATCH METHODS (ON CALLBACK HANDLER ONLY)
    //
    // The following methods fire the methods of the DQManagerListener registered through setListener(DQManagerListener),
    // on the callback handler thread.

    /**
     * Called when a new DraleLix Object is discovered.
     * <p>Implemented by calling {@link DQManagerListener#onNewObjectDiscovered(DQObject)} on the implemented listener.
     * <p>This callback takes place on the callback handler thread ({@link #mCallbackHandler}),
     * thus typically NOT on the main UI thread!
     */
    void onNewObjectDiscovered(final DQObject dqObject) {
        // dqObject is dereferenced on the caller's thread before the listener check, so it must be
        // non-null even when no listener is set.
        DQLog.d(TAG, "onNewObjectDiscovered(): {}", dqObject.getObjectId());
        // The listener is read once here, so the event goes to the listener that was set when it
        // was posted.
        final DQManagerListener currentListener = this.listener;
        if (currentListener != null) {
            this.mCallbackHandler.post(new Runnable() {

                @Override
                public void run() {
                    currentListener.onNewObjectDiscovered(dqObject);

                }
            });
        }
    }

    /**
     * Called when a discovery error occurs.
     * <p>Implemented by calling {@link DQManagerListener#onDiscoveryError(DQError)} on the implemented listener.
     * <p>This callback takes place on the callback handler thread ({@link #mCallbackHandler}),
     * thus typically NOT on the main UI thread.
     */
    void onDiscoveryError(final DQError e) {
        final DQManagerListener currentListener = this.listener;
        if (currentListener != null) {
            this.mCallbackHandler.post(new Runnable() {

                @Override
                public void run() {
                    currentListener.onDiscoveryError(e);
                }
            });
        }
    }

    /**
     * Called when a <code>DQObject</code> is connected.
     * <p>Implemented by calling {@link DQManagerListener#onObjectConnected(DQObject)} on the implemented listener.
     * <p>This callback takes place on the callback handler thread ({@link #mCallbackHandler}),
     * thus typically NOT on the main UI thread!
     */
    void onObjectConnected(final DQObject dqObject) {
        DQLog.d(TAG, "onObjectConnected(): {}", dqObject.getObjectId());
        // Logging reads getDralelixUnit().connected for every property, so each property must have a
        // unit.
        Collection<? extends DQProperty> properties = dqObject.getPropertiesByName().values();
        DQUnit dqUnit;
        for (DQProperty prop : properties) {
            dqUnit = prop.getDralelixUnit();
            DQLog.d(TAG, "  " + prop.getName() + " (" + (dqUnit.connected ? "Available" : "NotAvailable") + ")");
        }
        final DQManagerListener currentListener = this.listener;
        if (currentListener != null) {
            this.mCallbackHandler.post(new Runnable() {

                @Override
                public void run() {
                    currentListener.onObjectConnected(dqObject);
                }
            });
        }
    }

    /**
     * Called when a {@link DQObject} disconnects without an error.
     * <p>
     * Implemented by calling {@link DQManagerListener#onObjectDisconnected(DQObject)} on the implemented listener.
     * <p>
     * This callback takes place on the callback handler thread ({@link #mCallbackHandler}),
     * thus typically NOT on the main UI thread!
     */
    void onObjectDisonnected(final DQObject dqObject) {
        // With a null error, only onObjectDisconnected reaches the listener.
        onObjectDisonnected(dqObject, null);
    }

    /**
     * Called when a {@link DQObject} disconnects, possibly because of an error.
     * <p>
     * Implemented by calling {@link DQManagerListener#onObjectDisconnected(DQObject)} on the implemented listener,
     * followed by {@link DQManagerListener#onErrorOccurred(DQError)} when an error is given.
     * <p>
     * This callback takes place on the callback handler thread ({@link #mCallbackHandler}),
     * thus typically NOT on the main UI thread!
     */
    void onObjectDisonnected(final DQObject dqObject, final DQError error) {
        if (error != null)
            DQLog.e(TAG, "onObjectDisonnected(): " + dqObject.getObjectId() + " (" + error.description + ")");
        else
            DQLog.d(TAG, "onObjectDisonnected(): " + dqObject.getObjectId());
        Collection<? extends DQProperty> properties = dqObject.getPropertiesByName().values();
        DQUnit dqUnit;
        for (DQProperty prop : properties) {
            dqUnit = prop.getDralelixUnit();
            DQLog.d(TAG, "  " + prop.getName() + " (" + (dqUnit.connected ? "Available" : "NotAvailable") + ")");
        }
        final DQManagerListener currentListener = this.listener;
        if (currentListener != null) {
            this.mCallbackHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Both calls are in one runnable, so onErrorOccurred always follows
                    // onObjectDisconnected directly on the callback thread, with no other callback
                    // in between.
                    currentListener.onObjectDisconnected(dqObject);
                    if (error != null) {
                        currentListener.onErrorOccurred(error);
                    }
                }
            });
        }
    }

    /**
     * Called when a {@link DQObject} fails to connect
     * <p>
     * Implemented by calling {@link DQManagerListener#onObjectConnectionFail(DQObject, DQError)} on the implemented listener.
     * <p>
     * This callback takes place on the callback handler thread ({@link #mCallbackHandler}),
     * thus typically NOT on the main UI thread!
     */
    void onObjectConnectionFail(final DQObject dqObject, final DQError error) {
        // error.description is read unconditionally, so error must be non-null here.
        DQLog.e(TAG, "DQObject (" + dqObject.getObjectId() + ") failed connection (" + error.description + ")");
        final DQManagerListener currentListener = this.listener;
        if (currentListener != null) {
            this.mCallbackHandler.post(new Runnable() {

                @Override
                public void run() {
                    currentListener.onObjectConnectionFail(dqObject, error);
                }
            });
        }
    }

    /**
     * Called when properties belonging to a {@link DQObject} have been updated
     * <p>
     * Implemented by calling {@link DQManagerListener#onObjectPropertiesUpdated(DQObject)} on the implemented listener.
     * <p>
     * This callback takes place on the callback handler thread ({@link #mCallbackHandler}),
     * thus typically NOT on the main UI thread!
     */
    void onObjectPropertiesUpdated(final DQObject dqObject) {
        DQLog.d(TAG, "onObjectPropertiesUpdated(): " + dqObject.getObjectId());
        Collection<? extends DQProperty> properties = dqObject.getPropertiesByName().values();
        DQUnit dqUnit;
        for (DQProperty prop : properties) {
            dqUnit = prop.getDralelixUnit();
            DQLog.d(TAG, "  " + prop.getName() + " (" + (dqUnit.connected ? "Available" : "NotAvailable") + ")");
        }
        final DQManagerListener currentListener = this.listener;
        if (currentListener != null) {
            this.mCallbackHandler.post(new Runnable() {

                @Override
                public void run() {
                    currentListener.onObjectPropertiesUpdated(dqObject);
                }
            });
        }
    }

    /**
     * Called when data has been received from a {@link DQObject}
     * <p>
     * Implemented by calling {@link DQManagerListener#onDataReceived(DQObject, Map)} on the implemented listener.
     * <p>
     * This callback takes place on the callback handler thread ({@link #mCallbackHandler}),
     * thus typically NOT on the main UI thread!
     */
    void onDataReceived(final DQObject obj, final Map<DQProperty, List<DQData>> propertiesUpdate) {
        List<DQData> dataList;
        Iterator<DQProperty> nameIter = propertiesUpdate.keySet().iterator();
        DQProperty property;
        while (nameIter.hasNext()) {
            property = nameIter.next();
            dataList = propertiesUpdate.get(property);
            // Every list in the map must be non-null. The listener later receives the same map
            // instance, so changes the caller makes to it after this call are visible in the
            // callback.
            for (DQData datum : dataList) {
                DQLog.d(TAG, datum.getStringValue());
            }
        }
        final DQManagerListener currentListener = this.listener;
        if (currentListener != null) {
            this.mCallbackHandler.post(new Runnable() {

                @Override
                public void run() {
                    currentListener.onDataReceived(obj, propertiesUpdate);
                }
            });
        }
    }

    /** Called when a request was acknowledged **/
    void onRequestACKed(final DQObject obj, final DQRequest request) {
        final DQManagerListener currentListener = this.listener;
        if (currentListener != null) {
            this.mCallbackHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Any request type other than WRITE must be a DQCommandRequest. Otherwise the
                    // cast throws on the callback thread, not in the caller.
                    if (request.getRequestType() == DQRequestType.WRITE)
                        currentListener.onWriteRequestACKed(obj, ((DQWriteRequest) request).getPropertiesAndDatas());
                    else
                        currentListener.onCommandRequestACKed(obj, request.getRequestType(), ((DQCommandRequest) request).getProperties());
                }
            });
        }
    }

    /** Called when a request could not be acknowledged **/
    void onRequestACKError(final DQObject obj, final DQRequest request, final DQError error) {
        final DQManagerListener currentListener = this.listener;
        if (currentListener != null) {
            this.mCallbackHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (request.getRequestType() == DQRequestType.WRITE)
                        currentListener.onWriteRequestACKError(obj, ((DQWriteRequest) request).getPropertiesAndDatas(), error);
                    else
                        currentListener.onCommandRequestACKError(obj, request.getRequestType(), ((DQCommandRequest) request).getProperties(), error);
                }
            });
        }
    }

    // ********************************************************************* INTERFACE METHODS

    /**
     * Returns a collection of the known DQ Objects.
     *
     * @return the known DQ Objects
     */
    public Collection<DQObject> knownObjects() {
        return SharedObjects.MAIN_INSTANCE.getAllDQObjects();
    }

    /**
     * Clear the SDK's internal object cache.
     */
    public void clearObjectsCache() {
        SharedObjects.MAIN_INSTANCE.deleteCache();
    }

    /**
     * Uploads data for a property of a DraleLix.
     *
     * @param listener  the <code>DQDataUploadRequestListener</code> informed about the upload request
     * @param dqObject  the DraleLix the data belongs to
     * @param prop      the <code>DQProperty</code> the data belongs to
     * @param data      the data to upload
     * @param isPhoneID passed on to the upload request
     * @return the id of the upload request
     */
    public synchronized long uploadData(DQDataUploadRequestListener listener, DQObject dqObject, DQProperty prop, DQData data, boolean isPhoneID) {
        // The method is synchronized on the enum constant, so uploadData calls are serialised with
        // each other but not with any unsynchronized method.
        return DataUploadRequest.uploadData(listener, dqObject, prop, data, isPhoneID);
    }

    /**
     * Called when an error occurs on {@link DQManager} level
     */
    void onErrorOccurred(final DQError error) {
        final DQManagerListener currentListener = this.listener;
        if (currentListener != null) {
            this.mCallbackHandler.post(new Runnable() {

                @Override
                public void run() {
                    currentListener.onErrorOccurred(error);
                }
            });
        }
    }

    /**
     * Sets the OAuth access token and its lifetime.
     *
     * @param token         the access token
     * @param expiresInSecs the lifetime of the token
     * @return whether the token was set
     */
    public boolean setOAuthAccessToken(String token, long expiresInSecs) {
        return AuthHelper.MAIN_INSTANCE.setOAuthAccessToken(token, expiresInSecs);
    }

    /**
     * Resets the OAuth access token; on success, all known objects are removed.
     *
     * @return false if the token could not be reset, true otherwise
     */
    public boolean resetOAuthAccessToken() {
        // Known objects are removed only after the token reset succeeds. On failure the cache is
        // left as it was.
        if (!AuthHelper.MAIN_INSTANCE.resetOAuthAccessToken()) {
            return false;
        } else {
            SharedObjects.MAIN_INSTANCE.removeAllObjects();
            return true;
        }
    }

    /**
     * Loads the given module class into the SDK.
     */
    public boolean loadModule(Class<?> moduleClass) {
        return SharedObjects.MAIN_INSTANCE.loadModule(moduleClass);
    }

    /**
     * Reloads the properties of a unit driven by a {@link DraleLixIODriverModule} from the cached JSON of its object.
     *
     * @param dqUnit the unit to update
     * @return true if the update succeeded, false otherwise or if the unit has no DraleLix IO driver module
     */
    public boolean updatePropertiesForUnit(DQUnit dqUnit) {
        // instanceof is also false for a null driverModule, so such units return false without
        // touching the cache.
        if (dqUnit.driverModule instanceof DraleLixIODriverModule) {
            /* Remove all cached Properties */
            SharedObjects.MAIN_INSTANCE.obtainDQObjectFromId(dqUnit.serial).removeAllProperties(dqUnit);
            /* Obtain and set all available properties */
            String propsJSON = SharedObjects.MAIN_INSTANCE.readStringFromCache("DQObject-" + dqUnit.serial);
            return ((DraleLixIODriverModule) dqUnit.driverModule).updateDraleLixUnitWithPropertiesFromJSON(dqUnit, propsJSON);
        }
        return false;
    }

    /**
     * Returns the DraleLix Android SDK version
     *
     * @return SDK version
     */
    public String getSdkVersion() {
        // The version is a fixed literal, so it changes only when this line is edited.
        return "1.0.2";
    }
}
