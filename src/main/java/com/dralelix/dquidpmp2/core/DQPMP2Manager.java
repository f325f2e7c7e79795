/*
 * Entry point for finding PMP2 devices through the shared DQManager. init stores the application
 * context, registers this instance as DQManager's listener, loads the PMP2 discoverer and hardware
 * modules and leaves only Bluetooth 2.1 connectivity on. Start and stop requests run on a private
 * manager thread; DQManager reports back through the DQManagerListener methods, and each newly
 * seen object ID is wrapped in a PMP2 and passed to registered listeners on a separate callback
 * thread. Dbc and JSON imports go to ConfigurationManager, one replacing the other.
 */
package com.dralelix.dquidpmp2.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.SparseArray;

import com.dralelix.dquidpmp2.exception.JsonFileisNotValidException;
import com.dralelix.dquidpmp2.interfaces.DQPMP2ManagerListener;
import com.dralelix.dquidpmp2.sdkmodules.PMP2Discoverer;
import com.dralelix.dquidpmp2.sdkmodules.PMP2HardwareModule;
import com.dralelix.dquidpmp2.utils.DQPMP2Log;
import com.dralelix.dquidpmp2.utils.DbcReader;
import com.dralelix.dquidpmp2.utils.JSONReader;
import com.dralelix.sdk.core.DQConnectivityType;
import com.dralelix.sdk.core.DQData;
import com.dralelix.sdk.core.DQError;
import com.dralelix.sdk.core.DQManager;
import com.dralelix.sdk.core.DQManagerListener;
import com.dralelix.sdk.core.DQObject;
import com.dralelix.sdk.core.DQProperty;
import com.dralelix.sdk.core.DQRequestType;
import com.dralelix.sdk.utils.DQLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * DQPMP2Manager's job is to search and return PMP2 objects and also to give
 * access to importing configuration settings like dbc and json.
 * You need to implement DQPMP2ManagerListener to get events from DQPMP2Manager
 *
 * @see DQPMP2ManagerListener
 */

public class DQPMP2Manager implements DQManagerListener {
    private final static String TAG = "DQPMP2Manager";

    /**
     * Listeners are held weakly, so a caller must keep its own strong reference or it silently
     * stops getting events; the copy-on-write list lets callbacks iterate while listeners are
     * added or removed.
     */
    private final CopyOnWriteArrayList<WeakReference<DQPMP2ManagerListener>> mListeners = new
            CopyOnWriteArrayList<>();

    /**
     * Runs listener notifications for new discoveries on its own thread.
     */
    private Handler mCallbackHandler;
    private HandlerThread mCallbackHandlerThread = new HandlerThread(
            "com.dralelix.dquidpmp2.core.DQPMP2Manager.mCallbackHandlerThread");

    /**
     * Runs discovery start and stop calls so the public methods return without waiting on
     * DQManager.
     */
    private Handler mManagerHandler;
    private HandlerThread mManagerHandlerThread = new HandlerThread(
            "com.dralelix.dquidpmp2.core.DQPMP2Manager.mManagerHandlerThread");


    /**
     * Keyed by DQObject ID; used to report each object only once per search.
     */
    private HashMap<String, PMP2 > mDiscoveredPMPs;


    private DQPMP2Manager() {
        // Initialize handler threads
        mCallbackHandlerThread.start();
        // Both threads must be running before getLooper is called below, otherwise no looper
        // exists for the handlers.
        mManagerHandlerThread.start();

        // Create handlers;
        mCallbackHandler = new Handler(mCallbackHandlerThread.getLooper());
        mManagerHandler = new Handler(mManagerHandlerThread.getLooper());

        mDiscoveredPMPs = new HashMap<>();
    }

    public static DQPMP2Manager getInstance() {
        return DQPMP2ManagerHelper.INSTANCE;
    }

    /**
     * Returns false on a null context without touching any state, or if any DQManager setup step
     * throws; the exception message is logged.
     */
    public boolean init(Context context) {
        if (context == null ) {
            return false;
        }
        SharedUtils.getInstance().setContext(context);
        try {
            DQLog.setLogLevel(3);
            DQLog.enableCategory(4);
            // Set and enable manager for discoverying

            DQManager.MAIN_INSTANCE.setListener(this);
            // The registration just above routes every DQManager discovery and connection callback
            // to the overrides below.
            DQManager.MAIN_INSTANCE.loadModule(PMP2Discoverer.class);
            DQManager.MAIN_INSTANCE.loadModule(PMP2HardwareModule.class);
            SparseArray disocoverer = new SparseArray<>();
            disocoverer.put(0, PMP2Discoverer.class);
            DQManager.MAIN_INSTANCE.enableOnlyDiscoverers(disocoverer);
            DQConnectivityType.Bluetooth_LE.isEnabled = false;
            DQConnectivityType.Bluetooth_2_1.isEnabled = true;
            DQConnectivityType.Mqtt.isEnabled = false;
        } catch (Exception e) {
            DQPMP2Log.error(TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * No duplicate check: adding the same listener twice delivers each event to it twice.
     */
    public void addListener(DQPMP2ManagerListener listener) {
        mListeners.add(new WeakReference<>(listener));
    }

    /**
     * Removes only the first entry whose referent is this listener; entries whose referent was
     * collected are left in the list and skipped during dispatch.
     */
    public void removeListener(DQPMP2ManagerListener listener) {
        for (WeakReference<DQPMP2ManagerListener> weakReferenceListener :
                mListeners) {
            DQPMP2ManagerListener currentListener = weakReferenceListener
                    .get();

            if (currentListener != null && currentListener == listener) {
                mListeners.remove(weakReferenceListener);
                // The list is copied on each change, so callbacks iterating it are not disturbed.
                break;
            }
        }
    }

    /**
     * Method to start searching for PMP2 objects. If one is discovered,
     * onNewPMP2Discovered method is triggered. The list of discovered objects
     * is reset, so all objects found will be notified again.
     */
    public boolean startSearchingPMP2() {
        // Replaced on the caller's thread, before the start request even reaches the manager
        // thread.
        mDiscoveredPMPs = new HashMap<>();
        // Returns whether the request was queued, not whether discovery started.
        return postManagerRunnable(new Runnable() {
            @Override
            public void run() {
                DQManager.MAIN_INSTANCE.startDiscovering();
            }
        });
    }

    /**
     * Method to stop searching for PMP2 objects.
     */
    public boolean stopSearchingPMP2() {
        return postManagerRunnable(new Runnable() {
            @Override
            public void run() {
                DQManager.MAIN_INSTANCE.stopDiscovering();
            }
        });
    }

    /**
     * JSON is unloaded first, so the Dbc becomes the active source; if the reader returns null,
     * loadDbc returns false and any earlier Dbc stays while the JSON is already gone.
     */
    public boolean importDbc(int id) {
        ConfigurationManager.getInstance().unloadJson();
        return ConfigurationManager.getInstance().loadDbc(DbcReader
                    .importFromResources(id));
    }

    /**
     * Mirrors importDbc: the Dbc is unloaded before reading, so a reader exception still leaves it
     * unloaded.
     */
    public boolean importJSONStructure(int rowResourceId) throws
            JsonFileisNotValidException {
        ConfigurationManager.getInstance().unloadDbc();
        return ConfigurationManager.getInstance().loadJson(JSONReader
                    .importFromResources(rowResourceId));
    }

    @Override
    public Context provideApplicationContext() {
        return SharedUtils.getInstance().getContext();
    }

    @Override
    public void onNewObjectDiscovered(DQObject dqObject) {
        DQPMP2Log.debug(TAG, "onNewObjectDiscovered" + dqObject.getObjectId());

        // A known object ID returns early, so each object is announced once per search; a new one
        // is wrapped in a PMP2 and stored before listeners are told.
        PMP2 discoveredPMP2 = mDiscoveredPMPs.get(dqObject.getObjectId());
        if ( discoveredPMP2 == null) {
            final PMP2 finalDiscoveredPMP = new PMP2(dqObject);
            mDiscoveredPMPs.put(dqObject.getObjectId(), finalDiscoveredPMP);
            for (WeakReference<DQPMP2ManagerListener> listenerWeakReference
                    : mListeners) {
                final DQPMP2ManagerListener listener = listenerWeakReference.get();
                if (listener != null) {
                    // Each listener gets its own posted task on the callback thread, holding the
                    // listener strongly until it runs.
                    mCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onNewPMP2Discovered(finalDiscoveredPMP);
                        }
                    });
                }
            }
        } else {
            return;
        }
    }

    @Override
    public void onObjectConnected(DQObject dqObject) {
        DQPMP2Log.debug(TAG, "Connected to object with name {} and serial {}",
                dqObject.getName(), dqObject.getObjectId());
    }

    @Override
    public void onObjectConnectionFail(DQObject dqObject, DQError dqError) {

    }

    @Override
    public void onObjectDisconnected(DQObject dqObject) {
        Log.i("DQPMP2Manager", "Disconnection Object");
    }

    @Override
    public void onDataReceived(DQObject dqObject, Map<DQProperty,
            List<DQData>> map) {

    }

    @Override
    public void onObjectPropertiesUpdated(DQObject dqObject) {

    }

    @Override
    public void onWriteRequestACKed(DQObject dqObject, Map<? extends DQProperty,
            ? extends DQData> map) {

    }

    @Override
    public void onWriteRequestACKError(DQObject dqObject, Map<? extends
            DQProperty,
            ? extends DQData> map, DQError dqError) {

    }

    @Override
    public void onCommandRequestACKed(DQObject dqObject, DQRequestType
            dqRequestType, Collection<? extends DQProperty> collection) {

    }

    @Override
    public void onCommandRequestACKError(DQObject dqObject, DQRequestType
            dqRequestType, Collection<? extends DQProperty> collection, DQError
            dqError) {

    }

    @Override
    public void onErrorOccurred(DQError dqError) {
        // Unlike discoveries, errors reach listeners directly on the thread DQManager calls from,
        // wrapped in a java.lang.Error that is passed, not thrown.
        for (WeakReference<DQPMP2ManagerListener> weakReferenceListener : mListeners) {
            DQPMP2ManagerListener listener = weakReferenceListener.get();
            if (listener != null) {
                listener.onErrorOccurred(new Error(dqError.getMessage()));
            }
        }
    }

    @Override
    public void onDiscoveryError(DQError dqError) {
        // Discovery errors go to the same onErrorOccurred callback, so listeners cannot tell them
        // from other errors.
        for (WeakReference<DQPMP2ManagerListener> weakReferenceListener : mListeners) {
            DQPMP2ManagerListener listener = weakReferenceListener.get();
            if (listener != null) {
                listener.onErrorOccurred(new Error(dqError.getMessage()));
            }
        }
    }

    /**
     * Returns Handler.post's result, which is false when the manager looper is exiting.
     */
    private boolean postManagerRunnable(Runnable r) {
        if (mManagerHandler != null) {
            return mManagerHandler.post(r);
        }

        return false;
    }

    /**
     * Created on the first getInstance call, which starts both handler threads.
     */
    private static class DQPMP2ManagerHelper {
        private static final DQPMP2Manager INSTANCE = new DQPMP2Manager();
    }
}
