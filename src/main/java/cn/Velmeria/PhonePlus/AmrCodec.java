package cn.Velmeria.PhonePlus;

/**
 * Loads the native audiocodec library on every construction; a load failure is only printed, so
 * later native calls fail instead.
 */
public class AmrCodec {
	// The native codec's state for this instance; only the native side reads and writes it.
	private long m_lHandle;

	public AmrCodec(){
		try{
			System.loadLibrary("audiocodec");
		}catch(Throwable e){
			e.printStackTrace();
		}
	}
	
	public native int Open(int mode, int dtxMode);
	public native int GetFrameSize();
	public native int Encode(byte[] in, int offset, byte[] out);
	public native int GetMaxAmplitude();
	public native int GetMs();
	public native int Decode(byte[] in, int length, byte[] out);
	public native int GetFrameType(byte header);
	public native int GetFrameLength(byte header);
	public native void Close();	
}
