/*
 * Identifier type for units reported by TestDiscoverer; it wraps any object.
 */
package com.dralelix.sdk.core;

class TestHardwareIdentifier extends HardwareIdentifier {
	TestHardwareIdentifier(Object identifier) {
		super(identifier);
	}
}
