package com.dralelix.sdk.core;

import java.util.Collection;
import java.util.Vector;

/**
 * DQRequest for COMMAND type properties
 */
public abstract class DQCommandRequest extends DQRequest {

	private Collection<? extends DQProperty> properties;
	
	
	/**
	 * The payload goes to DQRequest. The property collection is stored as given, not copied.
	 */
	DQCommandRequest(Vector<Byte> dados,Collection<? extends DQProperty> properties) {
		super(dados);
		this.properties=properties;
	}
	
	/**
	 * Where this request is pointing to
	 * @return Collection of DQProperty
	 */
	public Collection<? extends DQProperty> getProperties(){
		return properties;
	}
	
	


}
