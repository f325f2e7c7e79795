/*
 * Started service that looks for a PMP2 device and follows its lifecycle through RxBus events
 * published under Pmp2Controller's tags. onStartCommand registers on the bus and starts a search.
 * A discovery either records the first device seen or reconnects to the stored serial. A
 * connection sets CONNECTEDMODE and asks for the software version, and receiving that version
 * stops the service, whose onDestroy unregisters from the bus. A discovery error starts another
 * search.
 */
package com.welvara.multimediaplatform;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dralelix.dquidpmp2.core.PMP2;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller;

public class Pmp2BackgroundService extends Service {

    /**
     * Guards registration because onStartCommand can run more than once on the same instance.
     */
    private boolean registeredOnBus = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initialize();
        // Not sticky: if the system kills the service, it is not recreated until something starts
        // it again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void initialize() {
        if (!registeredOnBus) {
            RxBus.get().register(this);
            registeredOnBus = true;
        }
        Pmp2Controller.getInstance().searchPmp2();
    }

    @Override
    public void onDestroy() {
         if (registeredOnBus) {
             RxBus.get().unregister(this);
             registeredOnBus = false;
         }
         super.onDestroy();
    }

    @Subscribe(
            tags = {
                    @Tag("com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_DISCOVERED")
            },
            thread = EventThread.MAIN_THREAD)
    public void onPmp2Discovered(PMP2 discoveredPMP2) {
        String previouslyConnectedPMP2Serial = Pmp2Controller.getInstance().getMyPmp2Serial();

        // An empty stored serial means no device has been paired yet, so the name and serial are
        // only recorded in GblPref and no connection is made. Otherwise, only a device matching
        // the stored serial, and only for vehicle codes 1300, 1400 or 1500, starts the timers and
        // connects; any other discovery is ignored.
        if (previouslyConnectedPMP2Serial.equals("")) {
            String pmp2Name = discoveredPMP2.getName();
            String pmp2SerialNum = discoveredPMP2.getSerial();
            GblPref.pmp2Name = pmp2Name;
            GblPref.pmp2SerialNum = pmp2SerialNum;
        } else {
            if (previouslyConnectedPMP2Serial.equals(discoveredPMP2.getSerial())) {
                if((GblPref.vehicleSelected == 1300) || (GblPref.vehicleSelected == 1400) || (GblPref.vehicleSelected == 1500)){
                    GblPref.pmp2Name = discoveredPMP2.getName();
                    GblPref.pmp2SerialNum = previouslyConnectedPMP2Serial;
                    GblPref.Tmr.StarTimers();
                    Pmp2Controller.getInstance().connectToPmp2WithSerial(previouslyConnectedPMP2Serial);
                }
            }
        }
    }

    /*
     * Methods triggered by RxBus events
     * */
    @Subscribe(tags = {@Tag("com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_GET_SW_VERSION")})
    public void onReadSoftwareVersion(String swVersion) {
        GblPref.pmp2SwVersion = swVersion;
        // Stopping here triggers onDestroy, which removes the bus registration.
        stopSelf();
    }

    @Subscribe(tags = {@Tag("com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_CONNECTED")}, thread = EventThread.MAIN_THREAD)
    public void onPmp2Connected(final PMP2 connectedPMP2) {
        GblPref.CONNECTEDMODE = true;
        connectedPMP2.readSwVersion();
    }

    @Subscribe(tags = {@Tag("com.welvara.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_DISCOVERY_ERROR")}, thread = EventThread.MAIN_THREAD)
    public void onPmp2DiscoveryError(String errorMessage) {
       // Retries after every discovery error, with no limit or delay in this code.
       Pmp2Controller.getInstance().searchPmp2();
    }
}
