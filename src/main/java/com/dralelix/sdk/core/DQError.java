package com.dralelix.sdk.core;

/**
 * DRALELIX Error Codes.
 */
public class DQError extends Error {

	/** A generic error. */
	public final static int E_GENERIC=Integer.MAX_VALUE;
	
	/** Timeout error. */
	public final static int E_TIMEOUT=1;
	
	/** Unsupported feature error. */
	public final static int E_UNSUPPORTED=2;
	
	/** Not enabled error. */
	public final static int E_NOTENABLED=3;
	

	/** 
	 * Serial version ID. 
	 */
	private static final long serialVersionUID = 1L;
	

	/**
	 * A textual description of the error.
	 */
	public String description;
	

	/**
	 * Error code.
	 */
	public int code;


	private DQError() {
	}

	/** Instantiates a new DQError.
	 *  
	 * @param code The error code. 
	 */
	public DQError(int code) {
		// With no details, the description is only the code's own text.
		this(code,null);
	}
	
	/** Instantiates a new DQError.
	 * @param details Error details.
	 * @param code The error code. 
	 */
	public DQError(int code,String details){
		// The cases use the literal values of the constants above. An unlisted code gives "Unknown
		// error". Non-empty details are appended after ": ", so E_TIMEOUT with "x" gives "Timeout:
		// x".
		this.code=code;
		switch (this.code){
		case 1: this.description="Timeout"; break;
		case 2: this.description="Unsupported Feature"; break;
		case 3: this.description="Feature not enabled"; break;
		case Integer.MAX_VALUE: this.description="Generic error:"; break;
		
		default: this.description="Unknown error"; break; 
		}

		if (details !=null && details.length()!=0){
			this.description+=": "+details;
		}
		
	}
	
	//Creates a DQError without code, described by the given string
	public DQError(String request) {
		this.description = request;
	}

	/** The description, so that the error shows as any other Throwable. */
	@Override
	public String getMessage() {
		return description;
	}




}
