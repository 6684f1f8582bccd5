package com.e1c.mobile;

import androidx.annotation.Keep;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A file that native code hands to HTTPConnectionImpl.setBodyFromFile as a request body. reset
 * rewinds it to the start and available gives what is left, for a body that is sent again.
 */
public class NativeFileInputStream extends InputStream
{
	public final RandomAccessFile file;

	@Keep
	public NativeFileInputStream(String path) throws FileNotFoundException
	{
		file = new RandomAccessFile(path, "r");
	}

	@Override
	public int read() throws IOException
	{
		return file.read();
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		return file.read(buffer, offset, length);
	}

	@Override
	public int available() throws IOException
	{
		return (int) Math.min(Integer.MAX_VALUE, file.length() - file.getFilePointer());
	}

	@Override
	public synchronized void reset() throws IOException
	{
		file.seek(0);
	}

	@Override
	public void close() throws IOException
	{
		file.close();
	}
}
