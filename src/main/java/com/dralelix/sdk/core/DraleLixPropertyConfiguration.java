package com.dralelix.sdk.core;

/**
 * How a property is read or written on its unit: the identifier, the payload length (0 means any
 * length), the data type and an optional conversion formula for numbers.
 */
class DraleLixPropertyConfiguration {

	short identifier;
	int payloadLength;
	DQDataType dataType;
	String conversionFormula;
	String visibility;

	DraleLixPropertyConfiguration(short identifier, int payloadLength, DQDataType dataType) {
		this.identifier = identifier;
		this.payloadLength = payloadLength;
		this.dataType = dataType;
	}

	/** dataType is the ordinal of {@link DQDataType}; an unknown code is taken as raw bytes. */
	DraleLixPropertyConfiguration(int identifier, int payloadLength, int dataType) {
		this((short) identifier, payloadLength,
				dataType >= 0 && dataType < DQDataType.values().length ? DQDataType.values()[dataType] : DQDataType.DQ_RAW);
	}

	void setVisibility(String visibility) {
		this.visibility = visibility;
	}

	void setConversionFormula(String conversionFormula) {
		this.conversionFormula = conversionFormula;
	}
}
