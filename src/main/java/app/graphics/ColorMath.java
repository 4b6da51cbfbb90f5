/*
 * Converts and compares packed ARGB colors: RGB to HSL, XYZ back to sRGB, relative luminance,
 * contrast ratio, alpha blending and the lowest alpha that still reaches a contrast.
 * calculateMinimumAlpha is built on calculateContrast. calculateContrast uses compositeColors for
 * translucent foregrounds and calculateLuminance for both colors. The only shared state is a
 * per-thread scratch array that calculateLuminance overwrites on every call.
 */
package app.graphics;

import android.graphics.Color;

public abstract class ColorMath {
    /**
     * Holds one reusable double[3] per thread, created lazily by calculateLuminance, so calls on
     * different threads never write to the same array.
     */
    public static final ThreadLocal xyzCache = new ThreadLocal();

    /**
     * Writes hue in degrees [0, 360] and saturation and lightness in [0, 1] into hsl[0..2]. Each
     * channel is expected in 0–255. Pure red (255, 0, 0) gives chroma 1, lightness 0.5, hue 0 and
     * saturation 1 / (1 - 0) = 1, so the result is {0, 1, 0.5}.
     */
    public static void colorToHsl(float[] hsl, int red, int green, int blue) {
        float normalizedRed = red / 255.0f;
        float normalizedGreen = green / 255.0f;
        float normalizedBlue = blue / 255.0f;
        float max = Math.max(normalizedRed, Math.max(normalizedGreen, normalizedBlue));
        float min = Math.min(normalizedRed, Math.min(normalizedGreen, normalizedBlue));
        float chroma = max - min;
        float lightness = (max + min) / 2.0f;
        float hue;
        float saturation;
        // Grey input has no chroma, so hue and saturation are forced to 0 and the divisions by
        // chroma below are never reached.
        if (max == min) {
            hue = 0.0f;
            saturation = hue;
        } else {
            if (max == normalizedRed) {
                // Can be negative when blue exceeds green: (255, 0, 128) gives about -0.502, and
                // the wrap below turns that into about 329.9 degrees.
                hue = ((normalizedGreen - normalizedBlue) / chroma) % 6.0f;
            } else if (max == normalizedGreen) {
                hue = 2.0f + ((normalizedBlue - normalizedRed) / chroma);
            } else {
                hue = 4.0f + ((normalizedRed - normalizedGreen) / chroma);
            }
            saturation = chroma / (1.0f - Math.abs((2.0f * lightness) - 1.0f));
        }

        float hueDegrees = (hue * 60.0f) % 360.0f;
        if (hueDegrees < 0.0f) {
            hueDegrees += 360.0f;
        }
        hsl[0] = hueDegrees < 0.0f ? 0.0f : Math.min(hueDegrees, 360.0f);
        hsl[1] = saturation < 0.0f ? 0.0f : Math.min(saturation, 1.0f);
        hsl[2] = lightness < 0.0f ? 0.0f : Math.min(lightness, 1.0f);
    }

    /**
     * Takes X, Y and Z on a 0–100 scale, which is why each sum is divided by 100. It gamma-encodes
     * each channel, rounds and clamps it to 0–255, and returns an opaque color, so out-of-range
     * input is clipped rather than rejected.
     */
    public static int xyzToRgb(double x, double y, double z) {
        double red = ((3.2406 * x) + (-1.5372 * y) + (-0.4986 * z)) / 100.0;
        double green = ((-0.9689 * x) + (1.8758 * y) + (0.0415 * z)) / 100.0;
        double blue = ((0.0557 * x) + (-0.204 * y) + (1.057 * z)) / 100.0;

        // Values at or below the threshold, negatives included, take the linear branch, so
        // Math.pow never sees a negative base.
        red = (red > 0.0031308) ? ((1.055 * Math.pow(red, 0.4166666666666667)) - 0.055) : (12.92 * red);
        green = (green > 0.0031308) ? ((1.055 * Math.pow(green, 0.4166666666666667)) - 0.055) : (12.92 * green);
        blue = (blue > 0.0031308) ? ((1.055 * Math.pow(blue, 0.4166666666666667)) - 0.055) : (12.92 * blue);

        int outRed = (int) Math.round(red * 255.0);
        int outGreen = (int) Math.round(green * 255.0);
        int outBlue = (int) Math.round(blue * 255.0);

        outRed = Math.max(0, Math.min(outRed, 255));
        outGreen = Math.max(0, Math.min(outGreen, 255));
        outBlue = Math.max(0, Math.min(outBlue, 255));

        return Color.rgb(outRed, outGreen, outBlue);
    }

    /**
     * Returns (lighter + 0.05) / (darker + 0.05) of the two relative luminances. The result runs
     * from 1 for equal luminance up to 21 for black on white (1.05 / 0.05). A translucent
     * foreground is first blended onto the opaque background.
     */
    public static double calculateContrast(int foreground, int background) {
        if (Color.alpha(background) != 255) {
            throw new IllegalArgumentException("background can not be translucent: #" + Integer.toHexString(background));
        }
        if (Color.alpha(foreground) < 255) {
            foreground = compositeColors(foreground, background);
        }

        double foregroundLuminance = calculateLuminance(foreground) + 0.05;
        double backgroundLuminance = calculateLuminance(background) + 0.05;

        return Math.max(foregroundLuminance, backgroundLuminance)
                / Math.min(foregroundLuminance, backgroundLuminance);
    }

    /**
     * Linearizes each sRGB channel, fills the thread's scratch array with XYZ scaled by 100, and
     * returns Y / 100 in [0, 1]. White gives 0.2126 + 0.7152 + 0.0722 = 1.0. Alpha is ignored.
     */
    public static double calculateLuminance(int color) {
        double[] xyz = (double[]) xyzCache.get();
        if (xyz == null) {
            xyz = new double[3];
            xyzCache.set(xyz);
        }

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        if (xyz.length != 3) {
            throw new IllegalArgumentException("outXyz must have a length of 3.");
        }

        double sR = red / 255.0;
        sR = (sR < 0.04045) ? (sR / 12.92) : Math.pow((sR + 0.055) / 1.055, 2.4);

        double sG = green / 255.0;
        sG = (sG < 0.04045) ? (sG / 12.92) : Math.pow((sG + 0.055) / 1.055, 2.4);

        double sB = blue / 255.0;
        sB = (sB < 0.04045) ? (sB / 12.92) : Math.pow((sB + 0.055) / 1.055, 2.4);

        xyz[0] = ((0.4124 * sR) + (0.3576 * sG) + (0.1805 * sB)) * 100.0;
        xyz[1] = ((0.2126 * sR) + (0.7152 * sG) + (0.0722 * sB)) * 100.0;
        xyz[2] = ((0.0193 * sR) + (0.1192 * sG) + (0.9505 * sB)) * 100.0;

        return xyz[1] / 100.0;
    }

    // Binary search (at most 10 steps) for the lowest alpha that still meets minContrast.
    public static int calculateMinimumAlpha(int foreground, int background, float minContrast) {
        if (Color.alpha(background) != 255) {
            throw new IllegalArgumentException("background can not be translucent: #" + Integer.toHexString(background));
        }

        // If even the fully opaque foreground misses minContrast, no alpha can reach it, so the
        // method returns -1.
        int opaqueForeground = setAlphaComponent(foreground, 255);
        double minimumAlphaContrast = calculateContrast(opaqueForeground, background);
        if (minimumAlphaContrast < minContrast) {
            return -1;
        }

        // Invariant: high always passes (255 was just checked), so the returned alpha always meets
        // minContrast.
        int low = 0;
        int high = 255;
        for (int i = 0; i <= 10 && high - low > 1; i++) {
            int testAlpha = (low + high) / 2;
            if (calculateContrast(setAlphaComponent(foreground, testAlpha), background) < minContrast) {
                low = testAlpha;
            } else {
                high = testAlpha;
            }
        }
        return high;
    }

    /**
     * Blends foreground over background in integer arithmetic, truncating each channel. A
     * 128-alpha white over opaque black gives alpha 255 - (127 * 0) / 255 = 255 and red (255 * 255
     * * 128) / (255 * 255) = 128.
     */
    public static int compositeColors(int foreground, int background) {
        int bgAlpha = Color.alpha(background);
        int fgAlpha = Color.alpha(foreground);
        int modifiedAlpha = 255 - (((255 - fgAlpha) * (255 - bgAlpha)) / 255);

        return Color.argb(
                modifiedAlpha,
                compositeChannel(Color.red(foreground), fgAlpha, Color.red(background), bgAlpha, modifiedAlpha),
                compositeChannel(Color.green(foreground), fgAlpha, Color.green(background), bgAlpha, modifiedAlpha),
                compositeChannel(Color.blue(foreground), fgAlpha, Color.blue(background), bgAlpha, modifiedAlpha)
        );
    }

    public static int compositeChannel(int foregroundChannel, int foregroundAlpha, int backgroundChannel, int backgroundAlpha, int modifiedAlpha) {
        // modifiedAlpha is 0 only when both alphas are 0. Returning early avoids a division by
        // zero.
        if (modifiedAlpha == 0) {
            return 0;
        }
        return (
                (foregroundChannel * 255 * foregroundAlpha)
                        + ((255 - foregroundAlpha) * (backgroundChannel * backgroundAlpha))
        ) / (modifiedAlpha * 255);
    }

    /**
     * Keeps the RGB bits and puts alpha in the top byte, so alpha 255 yields a negative int.
     * Values outside 0–255 would not fit that byte.
     */
    public static int setAlphaComponent(int color, int alpha) {
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        }
        return (0x00FFFFFF & color) | (alpha << 24);
    }
}
