/*
 * Tests the voice-message path under Robolectric: a Tone source feeds the shadowed microphone,
 * MsgAudioRecord records it into an AMR file, and AmrFileDecoder turns that file into a WAV whose
 * header and samples are checked. Each test gets its own temporary folder, and mount() installs a
 * listener that collects levels and releases a latch on prepare. record() is the shared helper the
 * first two tests use to start, wait for one second of audio and stop, while the last test drives
 * AmrCodec directly with crafted frame header bytes.
 */
package com.media;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.os.Environment;

import cn.Velmeria.PhonePlus.AmrCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String dir;
	/**
	 * The listener appends here while the test thread reads in waitFor, so a list that tolerates
	 * concurrent reads and writes is used.
	 */
	private final List<Integer> levels = new CopyOnWriteArrayList<>();
	private final CountDownLatch prepared = new CountDownLatch(1);
	private final MsgAudioRecord recorder = new MsgAudioRecord();

	@Before
	public void mount(){
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dir = tmp.getRoot()+File.separator;
		recorder.setListener(new MaxAmplitudeChangeListener(){
			public void onMaxAmplitudeChanged(int level){ levels.add(level); }
			public void onPrepare(){ prepared.countDown(); }
		}, 10);
	}

	/**
	 * Polls up to 1000 times at 10 ms, about 10 s, then asserts once more so a condition never met
	 * fails instead of passing silently.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for(int i=0;i<1000&&!done.getAsBoolean();i++){
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Calls stop() on a thread of its own, so that a stop that never returns fails the test. */
	private int stopWithin10s() throws Exception {
		FutureTask<Integer> stop = new FutureTask<>(recorder::stop);
		Thread thread = new Thread(stop);
		// A daemon thread lets the JVM exit even if stop() hangs after get() times out.
		thread.setDaemon(true);
		thread.start();
		return stop.get(10, TimeUnit.SECONDS);
	}

	/** Records a second of the tone (50 frames) into dir+name; returns stop()'s ms. */
	private int record(String name) throws InterruptedException {
		// 50 frames of 20 ms give exactly 1000 ms, and a pace of 0 makes the reads return at once.
		ShadowAudioRecord.setSource(new Tone(50, 0));
		assertTrue(recorder.start(dir, name));
		// onPrepare must already have run by the time start() returns.
		assertEquals(0, prepared.getCount());
		assertFalse(recorder.start(dir, "other.amr"));
		waitFor(() -> recorder.GetAudioMs() == 1000 && levels.contains(50));
		return recorder.stop();
	}

	@Test
	public void recordsTheToneIntoAnAmrFile() throws Exception {
		// With storage removed, start() refuses and stop() still returns 0 promptly.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(recorder.start(dir, "a.amr"));
		assertEquals(0, stopWithin10s());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int ms = record("a.amr");
		// Once stopped, GetAudioMs() reads -1.
		assertEquals(-1, recorder.GetAudioMs());

		byte[] amr = Files.readAllBytes(Paths.get(dir, "a.amr"));
		assertEquals("#!AMR\n", new String(amr, 0, 6, US_ASCII));
		// MR122 frames: a header byte and 31 bytes, 20 ms each
		assertEquals(50*32, amr.length-6);
		// 50 frames at 20 ms each gives 1000.
		assertEquals(1000, ms);

		// a file that can't be made ends the recording and frees the microphone
		assertTrue(new File(dir, "d.amr").mkdir());
		// A directory named d.amr lets start() succeed, but writing fails, so stop() gives 0 and
		// the AudioRecord is released.
		assertTrue(recorder.start(dir, "d.amr"));
		assertEquals(0, stopWithin10s());
		assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.aRecord.getState());
	}

	@Test
	public void decodesARecordingIntoAWaveFileOfTheTone() throws Exception {
		int ms = record("v.amr");
		assertEquals(ms, AmrFileDecoder.GetAmrFileTimeLen(dir, "v.amr"));
		AmrFileDecoder decoder = new AmrFileDecoder();
		assertTrue(decoder.Decode(dir, "v.amr", "v.wav"));

		byte[] wav = Files.readAllBytes(Paths.get(dir, "v.wav"));
		ByteBuffer w = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		// Each 20 ms frame decodes to 160 samples of 16 bits, 320 bytes, so 1000 ms gives 50 × 320
		// = 16000.
		int data = ms/20*320;
		assertEquals(44+data, wav.length);
		assertEquals("RIFFWAVEfmt data", new String(wav, 0, 4, US_ASCII)+new String(wav, 8, 8, US_ASCII)+new String(wav, 36, 4, US_ASCII));
		assertEquals(36+data, w.getInt(4));
		assertEquals(16, w.getInt(16));
		assertEquals(1, w.getShort(20));
		assertEquals(1, w.getShort(22));
		assertEquals(8000, w.getInt(24));
		// Byte rate is 8000 samples × 2 bytes.
		assertEquals(16000, w.getInt(28));
		assertEquals(2, w.getShort(32));
		assertEquals(16, w.getShort(34));
		assertEquals(data, w.getInt(40));
		// after the codec's first 50 ms: a 1 kHz tone crosses zero twice in 8 samples
		int crossings = 0;
		long energy = 0;
		// Skipping 800 bytes skips 400 samples, 50 ms at 8000 Hz; i+3 keeps the next sample at i+2
		// inside the array.
		for(int i=44+800;i+3<wav.length;i+=2){
			energy += w.getShort(i)*w.getShort(i);
			if((w.getShort(i)<0)!=(w.getShort(i+2)<0)) crossings++;
		}
		int samples = (wav.length-44-800)/2;
		// Two crossings per 8-sample period gives samples/4, allowed to be off by 10%.
		assertEquals(samples/4, crossings, samples/40);
		// A sine's RMS is peak/√2, about 11585 for 16384, within 2048.
		assertEquals(Tone.PEAK/Math.sqrt(2), Math.sqrt(energy/samples), Tone.PEAK/8);

		final CountDownLatch finished = new CountDownLatch(1);
		decoder.setListener(() -> finished.countDown());
		decoder.DecodeAsync(dir, "v.amr", "async.wav");
		assertTrue(finished.await(10, TimeUnit.SECONDS));
		assertEquals(wav.length, new File(dir, "async.wav").length());
	}

	@Test
	public void refusesWhatIsNotAnAmrFile() throws Exception {
		// The header differs from "#!AMR\n", so the length is 0 and Decode refuses, as it does for
		// a file that does not exist.
		Files.write(Paths.get(dir, "bad.amr"), "#!AMX\n<<<<".getBytes(US_ASCII));
		assertEquals(0, AmrFileDecoder.GetAmrFileTimeLen(dir, "bad.amr"));
		AmrFileDecoder decoder = new AmrFileDecoder();
		assertFalse(decoder.Decode(dir, "bad.amr", "bad.wav"));
		assertFalse(decoder.Decode(dir, "missing.amr", "missing.wav"));
	}

	@Test
	public void codecFollowsTheFrameRules(){
		AmrCodec codec = new AmrCodec();
		byte[] frame = new byte[32];
		byte[] pcm = new byte[codec.GetFrameSize()];
		// 0x3C has frame type bits (b>>3)&15 = 7, a 31-byte payload; likewise 0x04 gives type 0
		// (12), 0x44 type 8 (5), 0x7C type 15 (0).
		frame[0] = 0x3C;
		// Decode fails before Open is called.
		assertTrue(codec.Decode(frame, 32, pcm) < 0);
		assertEquals(7, codec.GetFrameType(frame[0]));
		assertEquals(31, codec.GetFrameLength(frame[0]));
		assertEquals(12, codec.GetFrameLength((byte)0x04));
		assertEquals(5, codec.GetFrameLength((byte)0x44));
		assertEquals(0, codec.GetFrameLength((byte)0x7C));
		assertEquals(0, codec.Open(2, 0));
		// After Open, a frame shorter than its header byte plus 31 bytes is rejected, while the
		// full 32 decodes.
		assertTrue(codec.Decode(frame, 31, pcm) < 0);
		assertTrue(codec.Decode(frame, 32, pcm) > 0);
		codec.Close();
	}
}
