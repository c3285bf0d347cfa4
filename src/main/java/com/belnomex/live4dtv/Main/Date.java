/*
 * Holds a single display string for one row of DateAdapter; the no-argument form leaves it null.
 */
package com.belnomex.live4dtv.Main;

public class Date {

    public String dateString;

    public Date() {
    	super();
    }

    public Date(String dateString) {
	    super();
        this.dateString = dateString;
    }
}
