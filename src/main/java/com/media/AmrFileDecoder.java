/*
 * Converts an AMR file into a wave file, and measures an AMR file's length in milliseconds, by
 * walking its frames one header byte at a time. Both paths open a native AmrCodec and check the
 * six-byte "#!AMR\n" magic. They then loop: read a frame's header byte, ask the codec how many
 * bytes follow it, read those bytes, and either decode the frame into a WaveWritter or add 20 ms.
 * Each early exit closes whatever was already opened. DecodeAsync runs Decode on a new thread and
 * tells the registered listener when it returns.
 */
package com.media;

import android.os.Environment;
import android.util.Log;

import cn.Velmeria.PhonePlus.AmrCodec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AmrFileDecoder {
	/**
	 * Notified by DecodeAsync's thread and called there without a check, so setListener must be
	 * called before DecodeAsync.
	 */
	private AmrFileDecoderStateListener m_AmrFileDecoderStateListener;
	/**
	 * Decodes an AMR file in fileDir into a mono 16-bit 8000 Hz wave file; returns false on any
	 * setup failure, read error, decode error or wave write error.
	 */
	public boolean Decode(String fileDir, String amrFileName, String waveFileName){
		/**check storage**/
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			return false;
		}
		
		File voiceDir = new File(fileDir);
		if(!voiceDir.exists()){
			return false;
		}
		
		// Paths are built by plain concatenation, so fileDir needs its trailing separator, e.g.
		// "/sdcard/voice/" + "a.amr".
		String amrFilePath = fileDir+amrFileName;
		String waveFilePath = fileDir+waveFileName;
		
		AmrCodec amrCodecHdlr = new AmrCodec();
		
		/**decoder init**/
		if(amrCodecHdlr.Open(2, 0)<0){
			Log.d("<<>>", "Decoder Init failed!");
			return false;
		}
		
		/**init wave writter**/
		WaveWritter waveFileWritter = new WaveWritter();
		// 8000 Hz, 16-bit, mono fits the 320-byte blocks written per frame: 320 bytes = 160
		// samples = 20 ms.
		if(!waveFileWritter.open(waveFilePath, 8000, 16, 1)){
			Log.d("<<>>", "Wave Writter Init failed!");
			amrCodecHdlr.Close();
			return false;
		}
		
		/**open amr file**/
		RandomAccessFile amrFileAccess = null;
		try {
			amrFileAccess = new RandomAccessFile(amrFilePath, "r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			
			amrCodecHdlr.Close();
			waveFileWritter.close();
			
			return false;
		}
		boolean ret = true;
		byte[] encodedBuffer = new byte[320];
		int readBytes = 0;
		byte[] decodedBuffer = new byte[320];
		
		/**check file header**/
		try {
			// readBytes is not checked here; an empty or short file leaves the fresh buffer's
			// unread slots at zero, and those fail the magic comparison below.
			readBytes = amrFileAccess.read(encodedBuffer, 0, 6);
		} catch (IOException e) {
			e.printStackTrace();
			try {
				amrFileAccess.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			amrCodecHdlr.Close();
			waveFileWritter.close();
			return false;
		}
		char[] amrHeader = {'#','!','A','M','R','\n'};
		// Byte-by-byte compare against the AMR magic; any mismatch closes the input file, codec
		// and writer and returns false.
		for(int i=0;i<6;i++){
			if(encodedBuffer[i]!=amrHeader[i]){
				try {
					amrFileAccess.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				amrCodecHdlr.Close();
				waveFileWritter.close();
				return false;
			}
		}
		int frameSize = 0;
		int counter = 0;
		
		/**decoding...**/
		while(true){
			/**read the first byte in a frame**/
			try {
				// End of file right after a whole frame is the normal way out: read returns -1 and
				// ret stays true.
				readBytes = amrFileAccess.read(encodedBuffer, 0, 1);
			} catch (IOException e) {
				e.printStackTrace();
				ret = false;
				break;
			}
			if(readBytes<1){
				break;
			}
			/**calculate frame size**/
			frameSize = amrCodecHdlr.GetFrameLength(encodedBuffer[0]);
			Log.d("<<>>", "amr frame size = "+frameSize);
			
			/**read following bytes**/
			try {
				readBytes = amrFileAccess.read(encodedBuffer, 1, frameSize);
			} catch (IOException e) {
				e.printStackTrace();
				ret = false;
				break;
			}
			// A truncated last frame ends the loop without an error; only the complete frames
			// before it reach the wave file.
			if(readBytes<frameSize){
				break;
			}
			/**decode...**/
			if(amrCodecHdlr.Decode(encodedBuffer, readBytes+1, decodedBuffer)<0){
				Log.d("<<>>", "decode error!");
				ret = false;
				break;
			}
			/**write wave data...**/
			if(!waveFileWritter.writeData(decodedBuffer)){
				ret = false;
				break;
			}
			counter++;
			// After every 100 decoded frames (2 s of audio) the thread sleeps 20 ms before going
			// on.
			if(counter>=100){
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				counter = 0;
			}
		}
		
		/**close**/
		waveFileWritter.close();
		amrCodecHdlr.Close();
		try {
			amrFileAccess.close();
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}
		
		return ret;
	}
	
	public void setListener(AmrFileDecoderStateListener a_listener){
		m_AmrFileDecoderStateListener = a_listener;
	}
	
	
	public void DecodeAsync(final String fileDir, final String amrFileName, final String waveFileName){
		new Thread(new Runnable(){

			@Override
			public void run() {
				// Decode's result is dropped, so onFinished fires whether or not decoding
				// succeeded.
				long bg = System.currentTimeMillis();
				Decode(fileDir,amrFileName,waveFileName);
				long end = System.currentTimeMillis();
				m_AmrFileDecoderStateListener.onFinished();
				Log.d("<<>>", "Decode cost: "+(end-bg)+" ms");
			}

		}).start();
	}
	
	@SuppressWarnings("resource")
	public static int GetAmrFileTimeLen(String amrFilePath){
		AmrCodec amrCodecHdlr = new AmrCodec();
		
		/**decoder init**/
		if(amrCodecHdlr.Open(2, 0)<0){
			Log.d("<<>>", "Decoder Init failed!");
			return 0;
		}
		
		/**open amr file**/
		RandomAccessFile amrFileAccess = null;
		try {
			amrFileAccess = new RandomAccessFile(amrFilePath, "r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			
			amrCodecHdlr.Close();
			
			return 0;
		}
		byte[] encodedBuffer = new byte[320];
		int readBytes = 0;
		/**check file header**/
		try {
			readBytes = amrFileAccess.read(encodedBuffer, 0, 6);
		} catch (IOException e) {
			e.printStackTrace();
			try {
				amrFileAccess.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			amrCodecHdlr.Close();
			
			return 0;
		}
		char[] amrHeader = {'#','!','A','M','R','\n'};
		for(int i=0;i<6;i++){
			if(encodedBuffer[i]!=amrHeader[i]){
				try {
					amrFileAccess.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				amrCodecHdlr.Close();
				
				return 0;
			}
		}
		int frameSize = 0;
		int counter = 0;
		int fileTimeLenMs = 0;
		/**walk through the frames, each one lasts 20 ms**/
		while(true){
			/**read the first byte in a frame**/
			try {
				readBytes = amrFileAccess.read(encodedBuffer, 0, 1);
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
			if(readBytes<1){
				break;
			}
			/**calculate frame size**/
			frameSize = amrCodecHdlr.GetFrameLength(encodedBuffer[0]);
			Log.d("<<>>", "amr frame size = "+frameSize);
			
			/**read following bytes**/
			try {
				readBytes = amrFileAccess.read(encodedBuffer, 1, frameSize);
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
			if(readBytes<frameSize){
				break;
			}
			// Each complete frame adds 20 ms, e.g. 150 frames give 3000 ms; payload bytes are read
			// only to step past them.
			fileTimeLenMs+=20;
			counter++;
			// Pauses 20 ms after every 500 frames counted.
			if(counter>=500){
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				counter = 0;
			}
		}
		
		/**close**/
		amrCodecHdlr.Close();
		try {
			amrFileAccess.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return fileTimeLenMs;
		
	}
	/**
	 * fileDir must end with a separator, since the two names are concatenated.
	 */
	public static int GetAmrFileTimeLen(String fileDir, String amrFileName){
		return GetAmrFileTimeLen(fileDir+amrFileName);		
	}
}
