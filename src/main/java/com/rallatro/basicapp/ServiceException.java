package com.rallatro.basicapp;

/**
 * kind of error, in case any service fails
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = -8388020472631521565L;
	private int errorCode;
	
	/**
	 * 
	 * @param msg
	 * @param code - case of error of this kind.
	 */
	public ServiceException(String msg, int code){
		super(msg);
		// The code is stored as given; no range is enforced.
		errorCode=code;
	}
	
	public int getCode(){
		return errorCode;
	}
	
	@Override
	public String getMessage(){
		return super.getMessage();
	}
	

}
