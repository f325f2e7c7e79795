package com.dralelix.sdk.core;

/**
 * Represents an abstraction for the DraleLix Device capacity of managing (read, write or read-write) a certain physical or meaningful data in a certain unit of measure.
 */
public class DQProperty {

	private static final String TAG = "DQProperty";

	protected DQDataType readDataType;
	protected DQDataType writeDataType;

	//readable property can be - i.e. - configured as Subscribed
	protected boolean readable;
	protected boolean writable;

	//Unit of Measurment
	protected String um;

	//Name of the property
	private String name;
	
	protected DQUnit dralelixUnit;

	/**
	 * Unreachable, so every property is built with a unit and a name through the package
	 * constructor.
	 */
	private DQProperty () {}
	
	void setName (String name) {
		this.name = name;
	}
	
	/**
	 * Simple getter for the physical device (the DQU) implementing this property
	 * @return the DQUnit that has this property
	 */
	DQUnit getDralelixUnit() {
		return dralelixUnit;
	}

	/**
	 * Returns the name of this {@link DQProperty}
	 * @return the name of the property
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Return the unit of measurement of the managed data expressed by this property
	 * @return a {@link String} containing the unit of measurement
	 */
	public String getUm() {
		return um;
	}

	public DQDataType getReadDataType () {
		return readDataType;
	}

	public DQDataType getWriteDataType() {
		return writeDataType;
	}

	public boolean isReadable() {
		return readable;
	}

	public boolean isWritable() {
		return writable;
	}
	
	/**
	 * 
	 * @return if the DQUnit that has this property is connected to the mobile phone
	 */
	public boolean isAvailable () {
		// Requires dralelixUnit to be non-null. The package constructor sets it from its argument.
		return dralelixUnit.connected;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DQProperty))
			return false;
		DQProperty other = (DQProperty) o;

		// name and um of this object must be non-null, or this throws. Data types are enum values
		// compared by identity. Units compare by serial only.
		return ((name.equals(other.getName())) &&
				getReadDataType () == other.getReadDataType() &&
				getWriteDataType() == other.getWriteDataType() &&
				isReadable() == other.isReadable() &&
				isWritable() == other.isWritable() &&
				um.equals(other.um) &&
				(dralelixUnit.equals(other.dralelixUnit)));
	}

	@Override
	public int hashCode() {
		// Uses only fields that equals compares directly; the unit is left out.
		int result = name == null ? 0 : name.hashCode();
		result = 31 * result + (um == null ? 0 : um.hashCode());
		result = 31 * result + (readDataType == null ? 0 : readDataType.hashCode());
		result = 31 * result + (writeDataType == null ? 0 : writeDataType.hashCode());
		result = 31 * result + (readable ? 1 : 0);
		result = 31 * result + (writable ? 1 : 0);
		return result;
	}

	/**
	 * um, the data types and the readable/writable flags keep their defaults until set elsewhere
	 * in the package.
	 */
	DQProperty(DQUnit unit, String propertyName) {
		this.dralelixUnit = unit;
		this.name = propertyName;
	}	
}
