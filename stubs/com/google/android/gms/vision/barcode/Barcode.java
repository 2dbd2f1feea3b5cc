/* Stand-in for Play Services vision's Barcode (not to be had here): a detected code's text. */
package com.google.android.gms.vision.barcode;

/**
 * Few of Barcode's real fields.
 */
public class Barcode {
    public int format;
    public String rawValue;
    public String displayValue;
}
