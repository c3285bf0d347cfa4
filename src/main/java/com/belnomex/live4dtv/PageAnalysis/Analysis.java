package com.belnomex.live4dtv.PageAnalysis;

/**
 * One row of the analysis list: the number that won on a group's first row (else null), and the
 * date and prize.
 */
public class Analysis {

    public String indicator;
    public String analysisString;

    public Analysis(String indicator, String analysisString) {
        super();
        this.indicator = indicator;
        this.analysisString = analysisString;
    }
}
