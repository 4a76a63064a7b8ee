/*
 * MsgAudioRecord calls onPrepare once recording starts, then reports 0..100 microphone levels.
 */
package com.media;

public interface MaxAmplitudeChangeListener {
	public void onMaxAmplitudeChanged(int level);
	public void onPrepare();
}
