/*
 * Builds and parses the tagged binary messages exchanged with the server. Each packet starts with
 * a 7-byte header: command in bytes 0-1, total length big-endian in bytes 2-5, and field count in
 * byte 6. Fields follow, each led by a type byte: 1 bool, 2 byte, 4 int, 6 short, 7 UTF string and
 * 18 byte array, with 16 added for arrays read by readStrings. An outgoing packet is created with
 * a command, filled through the write methods and sealed by finish; an incoming packet comes from
 * the byte-array constructor, which may decompress it, and is then read in the same order the
 * fields were written, starting at readPos 7.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class Packet
{
	public long		requestKey	= 0L;	// 请求键 (PacketSender.makeKey), equals() 以此比较
	public short	command		= -1;	// 命令

	public byte[]	data;		// 包数据(含 7 字节消息头, 可进行 read*())
	/**
	 * Counted up by each write method and stored in byte 6 by finish; on received packets it is
	 * taken from byte 6.
	 */
	public byte		fieldCount	= 0;
	public int		readPos		= 7;

	public int		requestId;	// 请求 ID
	public int		sentAt;		// PacketSender 交出此包的时间

	/**
	 * Written first as a placeholder so that fields start at offset 7; finish overwrites it with
	 * the real values.
	 */
	private byte[]					header	= new byte[] {
				0, 0, 0, 0, 0, 0, 0
		};
	private ByteArrayOutputStream	buffer	= null;
	public DataOutputStream			out		= null;
	/**
	 * Makes finish run only once; later calls return at once.
	 */
	private boolean					closed	= false;

	// WAP 代理地址, 由 MIDlet 按应用属性 WAP-Proxy 设置
	public static String			proxy	= "10.0.0.172:80";

	public static HttpConnection openConnection( String url, boolean fromWap ) throws IOException
	{
		String proxy = null;

		if ( fromWap )
		{
			proxy	= Packet.proxy;
		}

		String onlineHost = null;

		if ( proxy != null )
		{
			int slash = url.indexOf( '/', 7 );
			if ( slash >= 0 )
			{
				onlineHost	= url.substring( 7, slash );
				url			= url.substring( 0, 7 ) + proxy + url.substring( slash );
			}
		}

		HttpConnection http = (HttpConnection)Connector.open( url );
		if ( onlineHost != null )
		{
			http.setRequestProperty( "X-Online-Host", onlineHost );
		}

		return http;
	}

	public Packet()
	{
		try
		{
			buffer	= new ByteArrayOutputStream( 10 );
			out		= new DataOutputStream( buffer );
			out.write( header );
		}
		catch ( IOException e )
		{
		}
	}

	public Packet( short command )
	{
		this();

		this.command	= command;
	}

	public Packet( byte[] data, int offset, int length )
	{
		// 最高8位标记是否压缩
		boolean compressed = (length >>> 24) != 0;
		// The low 24 bits are the byte count copied from offset, header included.
		length	&= 0xffffff;

		this.data	= new byte[length];
		System.arraycopy( data, offset, this.data, 0, length );

		command = (short)readUnsigned( this.data, 0, 2 );

		if ( compressed )	// 解压
		{
			ByteArrayInputStream in =
				new ByteArrayInputStream( this.data );

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream( out );

			try
			{
				// The first 6 bytes (command and length) lie outside the compressed stream. The
				// decoder's output is placed after a rebuilt 6-byte header, so byte 6, the field
				// count, is the first decoded byte.
				in.skip( 6 );

				dataOut.writeShort( command );
				dataOut.writeInt( 0 );

				new LzwDecoder( in, out ).decode();

				this.data	= out.toByteArray();
			}
			catch ( IOException e )
			{
			}
			finally
			{
				try
				{
					dataOut.close();
				}
				catch ( IOException e2 )
				{
				}
				try
				{
					in.close();
				}
				catch ( IOException e2 )
				{
				}
			}

			// After decoding, the command is restored and the length is patched to the
			// decompressed size.
			this.data[0]	= (byte) (command >> 8);
			this.data[1]	= (byte) command;

			writeLength( this.data.length, this.data, 2, 4 );
		}

		fieldCount	= this.data[6];
	}

	public final void writeBool( boolean b ) throws IOException
	{
		out.writeByte( 1 );
		out.writeByte( b ? 1 : 0 );
		fieldCount++;
	}


	public final void writeByte( byte b ) throws IOException
	{
		out.writeByte( 2 );
		out.writeByte( b );
		fieldCount++;
	}


	/**
	 * Five bytes in total: tag 4 and then the value big-endian; readInt skips the same five bytes.
	 */
	public final void writeInt( int i ) throws IOException
	{
		out.writeByte( 4 );
		out.writeByte( i >> 24 );
		out.writeByte( i >> 16 );
		out.writeByte( i >> 8 );
		out.writeByte( i );
		fieldCount++;
	}


	public final void writeShort( short s ) throws IOException
	{
		out.writeByte( 6 );
		out.writeByte( s >> 8 );
		out.writeByte( s );
		fieldCount++;
	}


	/**
	 * Tag 7 is followed by writeUTF's 2-byte length and modified UTF-8 bytes; null is sent as an
	 * empty string.
	 */
	public final void writeString( String s ) throws IOException
	{
		out.writeByte( 7 );
		out.writeUTF( s == null ? "" : s );
		fieldCount++;
	}


	/**
	 * Only the low 16 bits of the length are written. A null array is sent as length 0, the same
	 * as an empty one.
	 */
	public final void writeBytes( byte[] b ) throws IOException
	{
		out.writeByte( 18 );
		if ( b == null )
		{
			out.writeByte( 0 );
			out.writeByte( 0 );
		}
		else
		{
			out.writeByte( b.length >> 8 );
			out.writeByte( b.length );
			for ( int i = 0 ; i < b.length ; i++ )
			{
				out.writeByte( b[i] );
			}
		}
		fieldCount++;
	}

	/**
	 * Must follow the last write, because afterwards out is null. A command-91 packet with no
	 * fields ends as 7 bytes with length 7 and field count 0.
	 */
	public final void finish()
	{
		if ( closed )
		{
			return;
		}

		closed	= true;

		try
		{
			out.flush();
		}
		catch (Exception e)
		{
		}

		data = buffer.toByteArray();

		try
		{
			out.close();
		}
		catch (IOException e)
		{
		}

		buffer = null;
		out = null;

		data[0]	= (byte) (command >> 8);
		data[1]	= (byte) command;
		data[6]	= fieldCount;

		writeLength( data.length, data, 2, 4 );
	}

	/**
	 * Each read assumes the next field has the matching type: the tag byte is skipped, not
	 * checked.
	 */
	public final boolean readBool()
	{
		readPos += 2;
		return ( data[readPos - 1] & 0x01 ) == 1;
	}

	// 直接返回已经转换后的值
	public final byte readByte()
	{
		readPos += 2;
		return data[readPos - 1];
	}

	public final int readInt()
	{
		readPos += 5;
		return (int)readUnsigned( data, readPos - 4, 4 );
	}

	public final short readShort()
	{
		readPos += 3;
		return (short)readUnsigned( data, readPos - 2, 2 );
	}

	public final String readString()
	{
		byte type	= data[readPos];
		readPos++;

		return readStringTyped( type );
	}

	/**
	 * Type 7 is a 2-byte length L plus L bytes read by readUTF. Other types also start with a
	 * 2-byte length L; characters start 4 bytes after it, 2 bytes each, count (L-2)/2, and readPos
	 * moves L+4 bytes past the length field. With L=6 that gives 2 characters. Any exception gives
	 * "".
	 */
	private String readStringTyped( int type )
	{
		try
		{
			// writeUTF() 格式
			if ( type == 7 )
			{
				int length	= (int)readUnsigned( data, readPos, 2 ) + 2;

				DataInputStream in = new DataInputStream
					( new ByteArrayInputStream( data, readPos, length ) );

				readPos += length;

				return in.readUTF();
			}

			int length	= (int)readUnsigned( data, readPos, 2 ) + 2;
			int start	= readPos;
			readPos += length;

			// 字符从 start + 4 开始, 每个字符 2 字节, 低位在前
			length -= 4;

			readPos += 2;

			length /= 2;

			if ( length == 0 )
			{
				return "";
			}

			char[] chars = new char[length];

			for ( int i = 0, pos = start + 4 ; i < length ; i++, pos += 2 )
			{
				chars[i]	= (char)(data[pos] & 0xFF);
				chars[i] += (char)((data[pos + 1] & 0xFF) << 8);
			}

			return new String( chars );

		}
		catch ( Exception e )
		{
		}

		return "";
	}

	/**
	 * Like the other array reads, this skips the tag and then takes a count that readCount limits
	 * to what the remaining bytes can hold.
	 */
	public final boolean[] readBools()
	{
		readPos++;

		int count	= readCount( 1 );

		boolean[] results = new boolean[count];
		for ( int i = 0 ; i < count ; i++ )
		{
			results[i]	= ( data[readPos++] & 0x01 ) == 1;
		}

		return results;
	}

	public final byte[] readBytes()
	{
		readPos++;

		int count	= readCount( 1 );

		byte[] results	= new byte[count];
		System.arraycopy( data, readPos, results, 0, count );
		readPos += count;

		return results;
	}

	public final int[] readInts()
	{
		readPos++;

		int count = readCount( 4 );

		int[] results = new int[count];
		for ( int i = 0 ; i < count ; i++, readPos += 4 )
		{
			results[i] = (data[readPos] & 255) << 24 | (data[readPos + 1] & 255) << 16 | (data[readPos + 2] & 255) << 8 | data[readPos + 3] & 255;
		}

		return results;
	}

	public final short[] readShorts()
	{
		readPos++;

		int count = readCount( 2 );

		short[] results	= new short[count];
		for ( int i = 0 ; i < count ; i++, readPos += 2 )
		{
			results[i]	= (short)(((data[readPos] & 255) << 8) | (data[readPos + 1] & 255));
		}

		return results;
	}

	public final String[] readStrings()
	{
		// An array's tag is its element type plus 16, so tag 23 means strings in writeUTF format.
		// This count is not limited by readCount.
		int type	= data[readPos];
		readPos++;

		type -= 16;

		int count	= (int)readUnsigned( data, readPos, 2 );
		readPos += 2;

		String[] results = new String[count];

		for ( int i = 0 ; i < count ; i ++ )
		{
			results[i]	= readStringTyped( type );
		}

		return results;
	}

	// 读取 2 字节的元素个数, 并限制在剩余数据可容纳的范围内
	private int readCount( int size )
	{
		// With 10 ints claimed and 20 bytes left, it returns 5; with fewer than 2 bytes left,
		// readPos moves to the end and 0 is returned.
		if ( readPos + 2 > data.length )
		{
			readPos	= data.length;
			return 0;
		}

		int count	= (int)readUnsigned( data, readPos, 2 );
		readPos += 2;

		int remaining	= ( data.length - readPos ) / size;
		return count < remaining ? count : remaining;
	}

	/*
	 * 注意此方法为了方便,并没有校验越界的问题,请自行分配足够的空间
	 */
	static long readUnsigned( byte[] data, int offset, int length )
	{
		// Bytes are combined big-endian into a long, so 4 bytes give 0 to 2^32-1; callers that
		// cast to int see the top bit as a sign.
		long sum = 0;
		for ( int i = 0 ; i < length ; i++ )
		{
			sum <<= 8;
			sum |= data[offset + i] & 0x000000FF;
		}
		return sum;
	}

	// 总是把 value 按大端写入 data[2..5]
	private static void writeLength( int value, byte[] data, int offset, int length )
	{
		for ( int i = 3 ; i >= 0 ; i-- )
		{
			data[2 + i]	= (byte)value;
			value >>= 8;
		}
	}

	/**
	 * Equality depends on requestKey alone, so any two packets left at the default key 0 compare
	 * equal.
	 */
	public boolean equals( Object o )
	{
		if ( o == null || !( o instanceof Packet ) )
		{
			return false;
		}

		Packet p = (Packet)o;

		if ( p.requestKey == requestKey )
		{
			return true;
		}

		return false;
	}
}
