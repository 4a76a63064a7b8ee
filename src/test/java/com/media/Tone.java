package com.media;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stands in for the microphone under Robolectric: a 1 kHz tone peaking at PEAK, for a number of
 * reads of one 20 ms frame each (then nothing is ready), each read taking paceMs like a real one.
 */
class Tone implements ShadowAudioRecord.AudioRecordSource {
	static final int PEAK = 16384;
	private final int frames;
	private final long paceMs;
	private int reads = 0;
	private int sample = 0;

	Tone(int frames, long paceMs){
		this.frames = frames;
		this.paceMs = paceMs;
	}

	@Override
	public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking){
		if(reads >= frames){
			return 0;
		}
		reads++;
		try {
			Thread.sleep(paceMs);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// 8 samples a period at 8000 Hz, little-endian 16-bit
		for(int i=offsetInBytes;i+1<offsetInBytes+sizeInBytes;i+=2,sample++){
			// sin(π·sample/4) repeats every 8 samples, which is 1 kHz at 8000 Hz; sample keeps
			// counting across reads, so the phase runs on.
			short s = (short)Math.round(PEAK*Math.sin(Math.PI*sample/4));
			audioData[i] = (byte)s;
			audioData[i+1] = (byte)(s>>8);
		}
		// Odd sizes round down to whole 16-bit samples, e.g. 641 gives 640.
		return sizeInBytes/2*2;
	}
}
