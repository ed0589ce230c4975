package com.zalribex.blizzard.casc.nio;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LittleHashBlockProcessor
{
	public ByteBuffer getBlock(final ByteBuffer littleHashBlockBuffer) throws MalformedCASCStructureException
	{
		// Works on a slice so that setting little-endian order leaves the caller's buffer order
		// unchanged. Only the caller's position moves, and only on success.
		ByteBuffer buffer = littleHashBlockBuffer.slice();
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		int blockSize;
		try
		{
			// header: block size followed by a field that is skipped
			blockSize = buffer.getInt();
			buffer.getInt();
		}
		catch (BufferUnderflowException bufferUnderflowException)
		{
			throw new MalformedCASCStructureException("little hash block header out of bounds");
		}
		if (buffer.remaining() >= blockSize)
		{
			buffer.limit(buffer.position() + blockSize);
			ByteBuffer result = buffer.slice();
			buffer.position(buffer.limit());
			buffer.limit(buffer.capacity());
			// advance the source buffer past the header and the block
			littleHashBlockBuffer.position(littleHashBlockBuffer.position() + buffer.position());
			return result;
		}
		throw new MalformedCASCStructureException("little hash block out of bounds");
	}

	public int processBlock(final ByteBuffer littleHashBlockBuffer) throws MalformedCASCStructureException
	{
		// Changes the caller's byte order and consumes only the 8-byte header, not the block.
		littleHashBlockBuffer.order(ByteOrder.LITTLE_ENDIAN);
		try
		{
			// header: block size followed by a field that is skipped
			int blockSize = littleHashBlockBuffer.getInt();
			littleHashBlockBuffer.getInt();
			return blockSize;
		}
		catch (BufferUnderflowException bufferUnderflowException)
		{
			throw new MalformedCASCStructureException("little hash block header out of bounds");
		}
	}
}
