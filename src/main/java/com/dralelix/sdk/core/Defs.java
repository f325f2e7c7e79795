/*
 * Holds package-wide constants: numeric ids for hardware links and driver-module kinds, the SDK
 * version, server, picture and MQTT endpoints, login strings, an upload switch, storage folders
 * and a wait time in milliseconds.
 */
package com.dralelix.sdk.core;

import android.os.Environment;

class Defs {

    static final int HWID_TEST = 0;
    static final int HWID_BLE = 1;
    static final int HWID_BT21 = 2;
    static final int HWID_GPRS = 3;

    static final int DMID_DQUIDIO_V1 = 1;
    static final int DMID_DQUIDIO_GPRS = 2;
    static final int DMID_DRALELIX_V2 = 3;

    static final String SDK_VERSION = "1.0.2";

    // Net

    // The hosts are placeholders; the system properties point the SDK at another server and broker.
    static final String NET_SERVER_ADDR = System.getProperty("dralelix.sdk.server", "http://api.sdk-server.example/");
    /**
     * These values are read once, when Defs is initialized, so the system properties must be set
     * before the class is first used.
     */
    static final String NET_PICTURE_URL = System.getProperty("dralelix.sdk.pictures", "http://server-api.example/") + "api/v1/picture/";
    static final String NET_MQTT_BROKER_URI = System.getProperty("dralelix.sdk.mqtt", "tcp://mqtt.sdk-server.example:1883");
    /**
     * The endpoint paths are appended directly to the base, so an override needs a trailing slash:
     * a base "X/" gives "X/api/v1".
     */
    static final String NET_SERVER_API_URL = NET_SERVER_ADDR + "api/v1";
    static final String NET_SERVER_CONF_OPT = "/configuration";
    static final String NET_SERVER_PICTURE_OPT = "/picture/";
    static final String NET_SERVER_USERNAME = "YOUR_USERNAME";
    static final String NET_SERVER_PASSWORD = "YOUR_PASSWORD";
    static final String NET_SERVER_UNITS_URL = NET_SERVER_ADDR + "api/v1/units/";
    static final String DATA_UPLOAD_URL = NET_SERVER_ADDR + "api/v1/data";
    static final String defaultJSONextension = ".json";

    static final boolean ENABLE_DATA_UPLOAD = true;

    // Folders
    static final String dralelixFolderPath = Environment.getExternalStorageDirectory().getPath() + "/DraleLix/";
    static final String unitsConfigurationFolderPath = dralelixFolderPath + "UnitsConfiguration/";
    static final String unitsInfoFolderPath = dralelixFolderPath + "UnitsInfo/";
    static final String objectsInfoFolderPath = dralelixFolderPath + "ObjectsInfo/";

    //others
    static final long millisToWait = 1000;
}
