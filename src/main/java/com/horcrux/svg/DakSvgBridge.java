package com.horcrux.svg;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Static entry points into the SVG path parser and viewBox transform code of this package.
 */
public final class DakSvgBridge {
    private DakSvgBridge() {
    }

    /** Matrix mapping {@code viewBox} onto {@code viewPort} with "xMidYMid" alignment and meet/slice mode 0. */
    public static Matrix viewBoxTransform(RectF viewBox, RectF viewPort) {
        return ViewBox.getTransform(viewBox, viewPort, "xMidYMid", 0);
    }

    /** Parses an SVG path string {@code d} into a Path, using {@code scale} as the parser's scale. */
    public static Path parsePath(String d, float scale) {
        // The parser keeps its scale in a static field shared by every caller, so it must be set
        // right before each parse.
        PathParser.mScale = scale;
        return PathParser.parse(d);
    }
}
