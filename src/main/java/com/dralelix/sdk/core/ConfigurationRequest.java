/*
 * Builds one server GET for a unit and passes the unit to each listener callback, so every answer
 * names the unit it belongs to.
 */
package com.dralelix.sdk.core;

/**
 * Fetches a unit's configuration (its properties) from the SDK's server:
 * GET units/SERIAL/configuration.
 */
class ConfigurationRequest {

	private final DQUnit unit;
	private final ConfigurationRequestListener listener;

	ConfigurationRequest(DQUnit unit, ConfigurationRequestListener listener) {
		this.unit = unit;
		this.listener = listener;
	}

	/**
	 * True only means the GET was handed to ServerRequests. The JSON or the error arrives later
	 * through the listener.
	 */
	boolean performRequest() {
		if (unit == null || listener == null)
			return false;
		ServerRequests.performGet(Defs.NET_SERVER_UNITS_URL + unit.serial + Defs.NET_SERVER_CONF_OPT, new ServerRequests.Answer() {
			@Override
			void onJSON(String json) {
				listener.onConfigurationReceived(unit, json);
			}

			@Override
			void onError(DQError error) {
				listener.onConfigurationRequestFailed(unit, error);
			}
		});
		return true;
	}
}
