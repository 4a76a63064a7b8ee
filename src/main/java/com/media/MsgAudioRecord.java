/*
 * Records 8000 Hz 16-bit mono microphone audio into an AMR file through the native codec. start
 * builds a fresh AudioRecord on the caller's thread, then launches two threads. The recording
 * thread reads 320-byte PCM blocks, encodes them and appends them after the "#!AMR\n" magic. The
 * level thread polls the codec's peak amplitude every period and reports a 0..100 level. The
 * volatile flags tie them together: stop sets recStop, the worker exits its loop, releases the
 * recorder, file and codec, then sets recStopped, which stop waits for.
 */
package com.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import cn.Velmeria.PhonePlus.AmrCodec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MsgAudioRecord {
	public AudioRecord aRecord;
	/**
	 * Sleep in ms between level reports on the level thread; 0 until setListener is called.
	 */
	private long m_lPeriod = 0;
	
	public int recBufSize;
	private MaxAmplitudeChangeListener m_AmplitudeChangeListener;
	// Read across the recording, amplitude and caller threads; recStopped is true while no worker runs.
	private volatile boolean recStop = false;
	private volatile boolean recStopped = true;
	private volatile boolean recording = false;
	
	/**
	 * Guards the release in start so the first call never touches a null aRecord.
	 */
	private boolean recorderInitedOnce = false;
	public AmrCodec encoder;
	public MsgAudioRecord(){
		int recBufSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		Log.d("<<>>", "MinBufferSize:"+recBufSize);
		encoder = new AmrCodec();
		// Twice the platform minimum but at least 320 bytes, e.g. a minimum of 640 gives 1280; a
		// negative error code from getMinBufferSize falls back to 320.
		this.recBufSize = (recBufSize*2)>320?(recBufSize*2):320;
		
	}
	
	public void init(){
		
	}
	
	public void setListener(MaxAmplitudeChangeListener a_listener, long a_period){
		m_AmplitudeChangeListener = a_listener;
		m_lPeriod = a_period;
	}
	
	/**
	 * Starts recording to an AMR file on a worker thread; returns true once recording has begun,
	 * and false if already recording, storage is unmounted or the recorder fails.
	 */
	public boolean start(final String a_fileDir, final String a_fileName){
		if(recording){
			return false;
		}
		/**check storage**/
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			return false;
		}
		
		File voiceDir = new File(a_fileDir);
		if(!voiceDir.exists()){
			voiceDir.mkdirs();
		}
		long astart = System.currentTimeMillis();
		
		
		// The previous recorder is released before a new one is built, but only while its state
		// still reports initialised.
		if(recorderInitedOnce&&aRecord.getState()==AudioRecord.STATE_INITIALIZED){
			aRecord.release();
		}
		
		aRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recBufSize);
		if(aRecord.getState()!=AudioRecord.STATE_INITIALIZED){
			Log.d("<<>>", "AudioRecord initialized failed!");
			return false;
		}
		recorderInitedOnce = true;
		try{
			aRecord.startRecording();
		}catch(Exception e){
			aRecord.release();
			return false;
		}
		long aend = System.currentTimeMillis();
		Log.d("<<>>", "startRecording costs: "+(aend-astart)+" ms");
		recStop = false;
		recStopped = false;
		// Set before the threads start, so the level loop sees recording true and stop waits for
		// the worker.
		recording = true;
		
		// setListener must have been called first, as the listener is used here without a check.
		m_AmplitudeChangeListener.onPrepare();
		
		
		final String filePath = a_fileDir+a_fileName;
		
		/**thread for recording...**/
		new Thread(new Runnable(){

			@Override
			public void run() {
				/**encoder init**/
				
				if(encoder.Open(1, 0)<0){
					Log.d("<<>>", "Encoder Init failed!");
					recStop = true;
				}
				FileOutputStream recStream = null;
				try {
					recStream = new FileOutputStream(filePath);
				} catch (FileNotFoundException e2) {
					e2.printStackTrace();
					// Nothing can be recorded: release what start took and let stop return.
					aRecord.stop();
					aRecord.release();
					encoder.Close();
					recording = false;
					recStopped = true;
					return;
				}
				byte[] buffer = new byte[320];
				byte[] encoded = new byte[320];
				/**write amr file head...**/
				try {
					recStream.write("#!AMR\n".getBytes());
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
				int readBytes = 0;
				int encBytes = 0;
				int maxAmp = 0;
				int ms = 0;
				while(!recStop){
					// 320 bytes is 160 samples, one 20 ms frame at 8000 Hz; a short read is
					// discarded and the thread sleeps 20 ms before trying again.
					readBytes = aRecord.read(buffer,0, 320);
					if(readBytes == 320){
						/**do encode**/
						encBytes = encoder.Encode(buffer, 0, encoded);
						maxAmp = encoder.GetMaxAmplitude();
						ms = encoder.GetMs();
						Log.d("<<>>", "MaxAmplitude:"+maxAmp+"ms:"+ms);
						/**write encoded data**/
						if(encBytes>0){
							try {
								recStream.write(encoded, 0, encBytes);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}else{
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				try {
					recStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// recStopped is set last, so stop returns only after the file is closed, the
				// recorder released and the codec closed.
				aRecord.stop();
				aRecord.release();
				encoder.Close();
				recording = false;
				recStopped = true;
			}
			
		}).start();
		/**thread for updating mic voice status**/
		new Thread(new Runnable(){

			@Override
			public void run() {
				int maxAmp = 0;
				int level = 0;
				// Runs until the worker clears recording, so a last report may come up to one
				// period after stop.
				while(recording){
					maxAmp = encoder.GetMaxAmplitude();
					/**scale the amplitude to 0..100**/
					level = maxAmp*100/Short.MAX_VALUE;
					m_AmplitudeChangeListener.onMaxAmplitudeChanged(level);
					try {
						Thread.sleep(m_lPeriod);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
		}).start();
		
		return true;
	}
	
	/**
	 * Blocks the caller, checking every 20 ms, until the worker has cleaned up, then returns GetMs
	 * read after the codec was closed. If no recording was started, recStopped is already true and
	 * it returns at once.
	 */
	public int stop(){
		
		recStop = true;
		while(!recStopped){
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return encoder.GetMs();
	}
	
	/**
	 * -1 when idle, else the codec's running millisecond count.
	 */
	public int GetAudioMs(){
		if(recording){
			return encoder.GetMs();
		}else{
			return -1;
		}
	}
	
	public void release(){

	}
	
	public boolean isRecording(){
		return recording;
	}
}
