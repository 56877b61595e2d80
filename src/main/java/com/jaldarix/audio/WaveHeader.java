/*
 * Builds the 44-byte RIFF/WAVE header from public fields that the caller fills in: getHeader
 * writes the fixed chunk tags as ASCII and each field in little-endian order. No field is computed
 * here, so the lengths, rates and block alignment must already agree with the audio data.
 */
package com.jaldarix.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * WAVE 文件头，44 字节，小端
 */
public class WaveHeader {

	public int fileLength;
	public int FmtHdrLeth;
	public short FormatTag;
	public short Channels;
	public int SamplesPerSec;
	public int AvgBytesPerSec;
	public short BlockAlign;
	public short BitsPerSample;
	public int DataHdrLeth;

	public byte[] getHeader() {
		// The fields add up to exactly 44 bytes (four tags of 4, five ints of 4, four shorts of
		// 2), so the buffer ends full and its whole array is the header.
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes(StandardCharsets.US_ASCII));
		header.putInt(fileLength);
		header.put("WAVE".getBytes(StandardCharsets.US_ASCII));
		header.put("fmt ".getBytes(StandardCharsets.US_ASCII));
		header.putInt(FmtHdrLeth);
		header.putShort(FormatTag);
		header.putShort(Channels);
		header.putInt(SamplesPerSec);
		header.putInt(AvgBytesPerSec);
		header.putShort(BlockAlign);
		header.putShort(BitsPerSample);
		header.put("data".getBytes(StandardCharsets.US_ASCII));
		header.putInt(DataHdrLeth);
		return header.array();
	}
}
