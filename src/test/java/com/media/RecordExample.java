package com.media;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The library's example, run by "mvn -q test -Dtest=RecordExample": Robolectric plays the host,
 * mounting the SD card and feeding the microphone a 1 kHz tone in real time; the rest is what an
 * app does. -Dvoice.dir (ending with a separator) and -Dvoice.seconds choose the folder and length.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordExample {
	@Test
	public void recordAndDecode() throws Exception {
		// The default ends with a separator because every path below is built as dir+name.
		String dir = System.getProperty("voice.dir", new File("target/voice").getAbsolutePath()+File.separator);
		int seconds = Integer.getInteger("voice.seconds", 3);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// An endless source, each read paced at 20 ms like a real frame, so the recording lasts as
		// long as the sleep below.
		ShadowAudioRecord.setSource(new Tone(Integer.MAX_VALUE, 20));

		MsgAudioRecord recorder = new MsgAudioRecord();
		recorder.setListener(new MaxAmplitudeChangeListener(){
			public void onMaxAmplitudeChanged(int level){ System.out.println("level: "+level); }
			public void onPrepare(){ System.out.println("recording "+seconds+" s"); }
		}, 500);
		if(!recorder.start(dir, "voice.amr")){
			System.out.println("start refused");
			return;
		}
		// Recording runs on the recorder's own thread meanwhile; 3 s at 20 ms a frame is about 150
		// frames.
		Thread.sleep(seconds*1000L);
		System.out.println("stop: "+recorder.stop()+" ms");
		System.out.println("GetAmrFileTimeLen: "+AmrFileDecoder.GetAmrFileTimeLen(dir, "voice.amr")+" ms");
		System.out.println("Decode: "+new AmrFileDecoder().Decode(dir, "voice.amr", "voice.wav"));
		System.out.println(dir+"voice.amr");
		System.out.println(dir+"voice.wav");
	}
}
