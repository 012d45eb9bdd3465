/*
 * Declares a pair of callbacks: one for a play-start signal and one for an integer state value.
 */
package renvator;

public interface ISimplePlayer {
    public void onReceiveState(int state);
    public void onPlayStart();
}
