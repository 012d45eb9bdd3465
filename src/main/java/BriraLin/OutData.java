/*
 * Callback interface: the implementer receives each audio chunk with its byte count.
 */
package BriraLin;

/**
 * Receives the microphone audio BriraLin_2 records.
 */
public interface OutData {
	void putoutData(byte[] data, int size);
}
