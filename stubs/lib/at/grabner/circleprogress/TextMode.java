/*
 * A small stand-in for the CircleProgressView library (at.grabner.circleprogress), written from
 * the app's calls.
 */
package at.grabner.circleprogress;

/**
 * What the centre of a CircleProgressView shows once set; without a mode it shows no text.
 */
public enum TextMode {
    VALUE
}
