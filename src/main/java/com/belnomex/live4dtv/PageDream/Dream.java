package com.belnomex.live4dtv.PageDream;

/**
 * Hold single data value
 */
public class Dream {
	public Dream(){
		
	}
	
	public Dream(String string) {
		dreamString = string;
	}

	/**
	 * Text shown for one row by DreamAdapter; null when built with the no-arg constructor.
	 */
	public String dreamString;

}
