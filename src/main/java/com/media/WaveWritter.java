/*
 * Writes a 44-byte PCM wave header followed by raw sample bytes. open truncates the file and
 * writes the header with a zero data length as a placeholder. writeData appends bytes and adds
 * their count to fileLength. close seeks back to offset 0 and rewrites the header with the final
 * length. Multi-byte fields are little-endian.
 */
package com.media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WaveWritter {
	/**
	 * Wave File Header Definition
	 */
	public final char[] fileID = {'R', 'I', 'F', 'F'};

	/**
	 * Bytes of sample data written so far; the RIFF size field is 36 more than this.
	 */
	public int fileLength;
	public final char[] wavTag = {'W', 'A', 'V', 'E'};
	public final char[] FmtHdrID = {'f', 'm', 't', ' '};
	public final int FmtHdrLeth = 16;

	public final short FormatTag = 1; 
	public short Channels;
	public int SamplesPerSec;
	public int AvgBytesPerSec;
	public short BlockAlign;
	public short BitsPerSample;
	public final char[] DataHdrID = {'d', 'a', 't', 'a'};
	//file handle
	File outFile;
	RandomAccessFile outFileRandomAccess;
    private void writeChar(ByteArrayOutputStream bos, char[] id)
    {
        for (int i = 0; i < id.length; i++)
        {
                // Each char is written as its low 8 bits.
                bos.write(id[i]);
        }
    }
    private void writeInt16(ByteArrayOutputStream bos, int s) throws IOException
    {
    	byte[] mybyte = new byte[2];
    	// Keeps the low 16 bits, low byte first: 0x1234 writes 0x34 then 0x12.
    	mybyte[1] = (byte)((s << 16) >> 24); 
    	mybyte[0] = (byte)((s << 24) >> 24);    
        bos.write(mybyte);
    }
    private void writeInt32(ByteArrayOutputStream bos, int n) throws IOException
    {
    	byte[] buf = new byte[4];
        // Least significant byte first: 16000 (0x00003E80) writes 80 3E 00 00.
        buf[3] = (byte)(n >> 24);
        buf[2] = (byte)((n << 8) >> 24);
        buf[1] = (byte)((n << 16) >> 24);
        buf[0] = (byte)((n << 24) >> 24);
        bos.write(buf);
    }

    public byte[] getHeader() throws IOException
    {
       ByteArrayOutputStream bos = new ByteArrayOutputStream();
       writeChar(bos, fileID);
       // 36 counts the header bytes after this field (4 for "WAVE", 24 for the fmt chunk, 8 for
       // the data chunk header), e.g. 32000 data bytes give 32036.
       writeInt32(bos, 36+fileLength);
       writeChar(bos, wavTag);
	   writeChar(bos, FmtHdrID);
	   writeInt32(bos, FmtHdrLeth);
	   writeInt16(bos, FormatTag);
	   writeInt16(bos, Channels);
	   writeInt32(bos, SamplesPerSec);
	   // Derived here rather than in open: mono 16-bit gives 2, and at 8000 Hz that makes 16000
	   // bytes per second.
	   BlockAlign = (short)(Channels*(BitsPerSample/8));
	   AvgBytesPerSec = BlockAlign*SamplesPerSec;
	   writeInt32(bos, AvgBytesPerSec);
	   writeInt16(bos, BlockAlign);
	   writeInt16(bos, BitsPerSample);
	   writeChar(bos, DataHdrID);
	   writeInt32(bos, fileLength);


       bos.flush();
       byte[] r = bos.toByteArray();
       bos.close();
       return r;
    }


    
	private void writeHeader(){
		try {
			outFileRandomAccess.write(getHeader());
		} catch (IOException e) {
			e.printStackTrace();
		}

		
	}
	
	public boolean open(String filename, int samplerate, int bitspersample, int channels){
		SamplesPerSec = samplerate;
		BitsPerSample = (short) bitspersample;
		Channels = (short) channels;
		outFile = new File(filename);
		try {
			outFileRandomAccess = new RandomAccessFile(outFile, "rw");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		try {
			outFileRandomAccess.seek(0);
			// An older, longer file of this name would otherwise keep its bytes past the new data.
			outFileRandomAccess.setLength(0);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		fileLength = 0;
		// The placeholder header puts data at byte 44 onward; close overwrites it with the real
		// length.
		writeHeader();
		return true;
	}
	
	public boolean writeData(byte[] data){	
		try {
			outFileRandomAccess.write(data);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// Counted only after a successful write, so the final header matches the bytes written.
		fileLength+=data.length;
		return true;
	}
	
	public void close(){

		try {
			outFileRandomAccess.seek(0);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Rewrites the header at offset 0 with the final fileLength.
		writeHeader();
		try {
			outFileRandomAccess.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
