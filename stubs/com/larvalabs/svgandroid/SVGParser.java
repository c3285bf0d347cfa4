/*
 * Stand-in for the two svg-android calls the app makes, which the served svg-android lacks: it
 * hands the parsing on to com.caverock.androidsvg.
 */
package com.larvalabs.svgandroid;

import android.content.res.Resources;

import com.caverock.androidsvg.SVGParseException;

public class SVGParser {

    public static SVG getSVGFromResource(Resources resources, int resId) {
        try {
            return new SVG(com.caverock.androidsvg.SVG.getFromResource(resources, resId));
        } catch (SVGParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
