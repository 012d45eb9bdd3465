/*
 * Captures 8 kHz mono 16-bit PCM from the microphone on its own thread and hands it to the OutData
 * callback in 640-byte chunks, while playData streams PCM out through an AudioTrack. init builds
 * both devices and starts the thread, so it can run only once per instance. startRecord and
 * stopRecord only toggle bWork, and the loop sleeps 50 ms at a time while capture is off.
 * startPlay must come before written data is heard, and stopall ends the loop and releases both
 * devices.
 */
package BriraLin;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class BriraLin_2 extends Thread {
	private OutData callback;
	private AudioRecord mRecord;
	private AudioTrack mPlay;
	private int mBufferInSize, mBufferOutSize;
	private byte mBytesIn[];
	/**
	 * Both flags are written by callers on other threads and read by run, hence volatile.
	 */
	private volatile boolean bRuning = true;
	private volatile boolean bWork = false;

	public void init(OutData outdata) {
		callback = outdata;

		mBufferInSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, mBufferInSize);
		mBufferOutSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		mPlay = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, mBufferOutSize * 10, AudioTrack.MODE_STREAM);
		mPlay.setStereoVolume(1.0f, 1.0f);
		mBytesIn = new byte[mBufferInSize];

		this.start();
	}

	@Override
	public void run() {
		try {
			mRecord.startRecording();
			while (bRuning) {
				if (!bWork) {
					Thread.sleep(50);
					continue;
				}
				// 640 bytes are 320 16-bit samples, which is 40 ms of audio at 8000 Hz.
				mRecord.read(mBytesIn, 0, 640);
				callback.putoutData(mBytesIn, 640);
			}
			mRecord.stop();
			mRecord.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startPlay() {
		mPlay.play();
	}

	public void startRecord() {
		bWork = true;
	}

	public void stopall() {
		bRuning = false;
		mPlay.stop();
		mPlay.release();
		// Let run leave its loop, stop and release the recorder before the references go.
		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mPlay = null;
		mRecord = null;
		mBytesIn = null;
	}

	public void stopRecord() {
		bWork = false;
	}
	
	public void playData(byte[] data, int size){
		mPlay.write(data, 0, size);
	}
}
