/*
 * A small stand-in for the CircleProgressView library (at.grabner.circleprogress), written from
 * the app's calls.
 */
package at.grabner.circleprogress;

/**
 * ANIMATING while setValueAnimated runs, IDLE once it has ended or been cancelled.
 */
public enum AnimationState {
    IDLE,
    ANIMATING
}
