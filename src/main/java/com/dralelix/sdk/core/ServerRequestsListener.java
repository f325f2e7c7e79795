/*
 * Callbacks for server lookups: unit info by serial or object info, plus errors keyed by serial or
 * by object id.
 */
package com.dralelix.sdk.core;

import java.util.List;

interface ServerRequestsListener
{
	void onDQUnitInfoReceived(String serial, String name, List<Integer> hwModuleDiscoverId, List<Integer> hwModuleHwId);
	void onDQObjectInfoReceived(DQObject dqObject);
	void onRequestErrorForSerial(String serial, DQError error);
	void onRequestErrorForDQObjectId(String id, DQError error);
}
