package com.cynevio.api;

/**
 * <h1>Fingerprint Configuration</h1> It provides configuration of the no. of finger prints and the timeout
 */

public class FpsConfig {

	/**
	 * Package-private and 0 when the no-argument constructor is used.
	 */
	int iNoOfFinger;
	/**
	 * A Java byte, so it holds only values from -128 to 127.
	 */
	byte byTimeOut;

	
	/**
     * Constructor of the FpsConfig. It provides the configuration of a finger print.
     */
	public FpsConfig() {

	}
	
	 /**
     * Constructor of the FpsConfig
     * @param iNoOfFinger provide a value of the no. of fingers
     * @param byTimeOut provide a timeout value
     */
	public FpsConfig(int iNoOfFinger, byte byTimeOut) {
		this.iNoOfFinger = iNoOfFinger;
		this.byTimeOut = byTimeOut;

	}
	/**
     * Method to get the value of no. of fingers
     * @return a value of the no. of fingers
     */
	public int getNoOfFinger() {
		return iNoOfFinger;
	}

	/**
     * Method to set the value of no. of fingers.
     * @param iNoOfFinger no. of fingers
     */
	public void setNoOfFinger(int iNoOfFinger) {
		this.iNoOfFinger = iNoOfFinger;
	}
	
	/**
     * Method to get the timeout value
     * @return timeout value
     */
	public byte getTimeOut() {
		return byTimeOut;
	}
	
	/**
     * Method to set the value of a timeout
     * @param byTimeOut timeout value
     */
	public void setTimeOut(byte byTimeOut) {
		this.byTimeOut = byTimeOut;
	}

}
