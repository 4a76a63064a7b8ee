/*
 * Callback that DecodeAsync invokes on its worker thread once Decode returns.
 */
package com.media;

public interface AmrFileDecoderStateListener {
	public void onFinished();
}
