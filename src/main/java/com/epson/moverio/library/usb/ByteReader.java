/*
 * Wraps a 10000-byte little-endian buffer whose backing array is filled elsewhere, then read
 * sequentially from position zero.
 */
package com.epson.moverio.library.usb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class ByteReader
{
	ByteBuffer buffer;
	
	ByteReader()
	{
		buffer = ByteBuffer.allocate( 10000 );
		buffer.mark();
		buffer.order( ByteOrder.LITTLE_ENDIAN );
	}
	
	final void readBytes( byte[] data )
	{
		buffer.get( data );
	}
}
