/*
 * Stand-in for the class of the same name in the IBM MQ classes for Java, which cannot be had here:
 * only the members that AnyQmgrInputNode calls, talking to StandInQueueManager.
 */
package com.ibm.mq;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

/** A message: its descriptor, its data, and a position in the data where reads and writes start. */
public class MQMessage extends MQMD
{
	byte[] data = new byte[0];
	int position = 0;

	public void clearMessage() throws IOException
	{
		data = new byte[0];
		position = 0;
	}

	public int getTotalMessageLength()
	{
		return data.length;
	}

	public void readFully(byte[] b, int off, int len) throws IOException
	{
		if (position + len > data.length)
			throw new EOFException();
		System.arraycopy(data, position, b, off, len);
		position += len;
	}

	public void seek(int pos) throws EOFException
	{
		if (pos > data.length)
			throw new EOFException();
		position = pos;
	}

	/** Writes at the position, overwriting the data there and extending it. */
	public void write(byte[] b) throws IOException
	{
		if (position + b.length > data.length)
			data = Arrays.copyOf(data, position + b.length);
		System.arraycopy(b, 0, data, position, b.length);
		position += b.length;
	}
}
