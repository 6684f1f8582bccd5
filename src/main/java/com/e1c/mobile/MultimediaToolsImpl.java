package com.e1c.mobile;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.annotation.Keep;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records audio for CaptureActivity's audio mode: format 0 is AAC in MP4 through MediaRecorder,
 * any other format is PCM 16-bit WAV through AudioRecord. The native core hands out the instance
 * (CaptureActivity.NativeGetMultimediaToolsImpl).
 */
public class MultimediaToolsImpl
{
	public MediaRecorder recorder;
	public AudioRecord audioRecord;
	public Thread wavWriter;
	public String path;
	public boolean backRecording;

	/** Releases the camera (2) or the microphone (1) that native code holds for a video call. */
	public static native void NativeUnlockDevices(int devices);

	@Keep
	public MultimediaToolsImpl()
	{
	}

	/** 0 on success, else 2 with nothing recording. */
	@SuppressWarnings("MissingPermission")
	public int startAudioRecording(String path, int format, boolean stereo, int sampleRate, int encodingBitRate,
		boolean reserved, boolean backRecording)
	{
		stopAudioRecording(false);
		this.path = path;
		this.backRecording = backRecording;
		try
		{
			if(format == 0)
			{
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				recorder.setAudioChannels(stereo ? 2 : 1);
				if(sampleRate > 0) recorder.setAudioSamplingRate(sampleRate);
				if(encodingBitRate > 0) recorder.setAudioEncodingBitRate(encodingBitRate);
				recorder.setOutputFile(path);
				recorder.prepare();
				recorder.start();
			}
			else
				startWav(path, stereo, sampleRate > 0 ? sampleRate : 44100);
			return 0;
		}
		catch(IOException | RuntimeException e)
		{
			e.printStackTrace();
			stopAudioRecording(false);
			return 2;
		}
	}

	@SuppressWarnings("MissingPermission")
	public void startWav(String path, boolean stereo, int sampleRate) throws IOException
	{
		final int channels = stereo ? 2 : 1;
		int bufferSize = AudioRecord.getMinBufferSize(sampleRate,
			stereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
			stereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
			Math.max(bufferSize, 4096));
		final RandomAccessFile file = new RandomAccessFile(path, "rw");
		file.setLength(0);
		file.write(new byte[44]);
		audioRecord = record;
		record.startRecording();
		final int rate = sampleRate;
		wavWriter = new Thread(() ->
		{
			byte[] buffer = new byte[4096];
			try
			{
				int read;
				while(record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING
					&& (read = record.read(buffer, 0, buffer.length)) >= 0)
					file.write(buffer, 0, read);
				writeWavHeader(file, channels, rate);
				file.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		});
		wavWriter.start();
	}

	/** The 44-byte RIFF header of 16-bit PCM, for the data that follows it in the file. */
	public static void writeWavHeader(RandomAccessFile file, int channels, int sampleRate) throws IOException
	{
		int dataLength = (int) file.length() - 44;
		file.seek(0);
		file.writeBytes("RIFF");
		file.writeInt(Integer.reverseBytes(36 + dataLength));
		file.writeBytes("WAVEfmt ");
		file.writeInt(Integer.reverseBytes(16));
		file.writeShort(Short.reverseBytes((short) 1));
		file.writeShort(Short.reverseBytes((short) channels));
		file.writeInt(Integer.reverseBytes(sampleRate));
		file.writeInt(Integer.reverseBytes(sampleRate * channels * 2));
		file.writeShort(Short.reverseBytes((short) (channels * 2)));
		file.writeShort(Short.reverseBytes((short) 16));
		file.writeBytes("data");
		file.writeInt(Integer.reverseBytes(dataLength));
	}

	/** Stops the recording; with discard the file is deleted. */
	public void stopAudioRecording(boolean discard)
	{
		if(recorder != null)
		{
			try
			{
				recorder.stop();
			}
			catch(RuntimeException ignored)
			{
			}
			recorder.release();
			recorder = null;
		}
		if(audioRecord != null)
		{
			audioRecord.stop();
			try
			{
				wavWriter.join();
			}
			catch(InterruptedException ignored)
			{
			}
			audioRecord.release();
			audioRecord = null;
			wavWriter = null;
		}
		if(discard && path != null)
			new File(path).delete();
	}

	/** With background recording the recording goes on while the activity is paused. */
	public boolean onActivityPause(CaptureActivity activity)
	{
		return backRecording;
	}

	public void onActivityResume(CaptureActivity activity)
	{
	}
}
