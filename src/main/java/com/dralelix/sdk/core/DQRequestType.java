package com.dralelix.sdk.core;

/**
 * The kind of a request sent to a unit, reported back with its ACK or ACK error.
 */
public enum DQRequestType {
	READ,
	SUBSCRIBE,
	UNSUBSCRIBE,
	WRITE
}
