/*
 * Talks to the server through HTTP POST exchanges. The constructor posts a fixed handshake and
 * throws IOException unless the reply is 200. run, started on its own thread by start, loops while
 * the MIDlet runs: it waits briefly for packets queued by send, posts them all with their request
 * IDs, and splits the reply into Packets added to Display2.responses. Requests whose command bit
 * is set in timedCommands are recorded in the static timeouts table, and checkTimeouts reports any
 * that are older than 60 seconds as a locally built packet with command -1.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import pip.iTimesMIDlet;

public final class NetClient implements Listener, Runnable
{

	/**
	 * Incremented before use, so the first ID issued is 2; on overflow it restarts at 0 instead of
	 * going negative.
	 */
	static private int					counter		= 1;

	/**
	 * Packets waiting for the next exchange; enqueue appends and run drains them oldest first.
	 */
	private Vector						pending;

	// (请求 ID => {命令, 时间})，需要超时检查的请求
	private static Hashtable			timeouts	= new Hashtable();

	// 按命令号索引的位表, 置位的命令需要超时检查
	private static int[] timedCommands = new int[] {
		260554754, 0, -2081944384, -24963,
		50312
	};

	public NetClient( String url ) throws IOException
	{
		byte[] handshake = new byte[] {
			85, 87, 65, 80, 50
		};
		pending	= new Vector();

		// The table is static, so clearing it drops entries left over from an earlier instance.
		timeouts.clear();

		HttpConnection http = Packet.openConnection( url, NetworkChecker.useProxy() );
		http.setRequestMethod( HttpConnection.POST );
		OutputStream os = http.openOutputStream();
		os.write( handshake );
		os.close();

		int code = http.getResponseCode();
		http.close();

		if ( code != HttpConnection.HTTP_OK )
		{
			throw new IOException();
		}
	}

	public final void start()
	{
		new Thread( this ).start();
	}

	public final void checkTimeouts()
	{
		if ( timeouts.size() <= 0 )
		{
			return;
		}

		// Expired keys are collected first and removed in a second pass rather than during the
		// enumeration.
		Vector expired = new Vector();

		// Times are truncated to int on both sides, and int subtraction still gives the right
		// elapsed time after the truncated clock wraps.
		int now = (int)System.currentTimeMillis();

		for ( Enumeration e = timeouts.keys() ; e.hasMoreElements() ; )
		{
			Integer key = (Integer)e.nextElement();	// 包的请求ID == requestId
			if ( now - ( (int[])timeouts.get( key ) )[1] > 60000 )
			{
				expired.addElement( key );
			}
		}

		for ( int i = 0 ; i < expired.size() ; i++ )
		{
			Integer requestId	= (Integer)expired.elementAt( i );
			int[] state			= (int[])timeouts.get( requestId );

			timeouts.remove( requestId );

			int requestCommand	= state[0];

			try
			{
				// The timeout is delivered like a server packet: command -1, a byte 0, then a
				// message with the command and the request ID, tagged with the original request
				// ID.
				Packet sysPacket = new Packet( (short)-1 );
				sysPacket.writeByte( (byte)0 );
				sysPacket.writeString( "服务器超时: " +
					requestCommand  + " , " + requestId );
				sysPacket.finish();
				sysPacket.requestId	= requestId.intValue();

				Display2.responses.addElement( sysPacket );
			}
			catch ( Exception e1 )
			{
			}
		}
	}

	private int enqueue( Packet packet, boolean needRecvRequest )
	{
		// Only the ID assignment is locked on this instance; the timeout table and the queue are
		// updated outside the lock.
		synchronized ( this )
		{
			if ( ++counter < 0 )
			{
				counter	= 0;
			}

			packet.requestId	= counter;
		}

		// Bit test on the low 16 bits c of the command: word c/32, bit c%32. Command 37 checks bit
		// 5 of word 1, and any command from 160 upward falls past the five words and is never
		// timed.
		if ( (packet.command & 65535) / 32 < timedCommands.length &&
			( timedCommands[(packet.command & 65535) / 32] & 1 << (packet.command & 65535) % 32 ) != 0 )
		{
			timeouts.put( new Integer( packet.requestId ), new int[] {
				packet.command & 65535, (int)System.currentTimeMillis()
			} );
		}

		pending.addElement( packet );

		return packet.requestId;
	}

	public final int send( Packet packet )
	{
		return enqueue( packet, true );
	}

	public final void sendHeartbeat()
	{
		Packet heartbeat = new Packet( (short)91 );
		heartbeat.finish();

		this.enqueue( heartbeat, true );
	}

	// 一次交换 = 一个 POST: 正文为若干条 (4 字节请求 ID + 包), 应答格式相同, 推送的请求 ID 为 -1
	// (未发出的延迟包 ID 为 0, 推送不可与之相配)
	public final void run()
	{
		while ( iTimesMIDlet.instance.running )
		{
			Vector sent = new Vector();
			try
			{
				// 空闲 0.5 秒后发心跳包, 服务器借它的应答推送消息
				for ( int i = 0 ; i < 10 && pending.size() == 0 ; i++ )
				{
					Thread.sleep( 50 );
				}
				if ( pending.size() == 0 )
				{
					sendHeartbeat();
				}

				ByteArrayOutputStream body = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream( body );
				// Each packet is finished (no effect if already done) and written as a 4-byte
				// request ID followed by its bytes.
				while ( pending.size() > 0 )
				{
					Packet packet = (Packet)pending.elementAt( 0 );
					pending.removeElementAt( 0 );
					sent.addElement( packet );
					packet.finish();
					out.writeInt( packet.requestId );
					out.write( packet.data );
				}

				HttpConnection http = Packet.openConnection( Display2.url, NetworkChecker.useProxy() );
				http.setRequestMethod( HttpConnection.POST );
				OutputStream os = http.openOutputStream();
				os.write( body.toByteArray() );
				os.close();
				// The reply buffer is sized from the response's Content-Length.
				byte[] reply = new byte[(int)http.getLength()];
				DataInputStream in = http.openDataInputStream();
				in.readFully( reply );
				in.close();
				http.close();

				// 包长取自包头 2..5 字节, 最高 8 位是压缩标记
				for ( int off = 0 ; off < reply.length ; )
				{
					// Each reply record is a 4-byte request ID followed by a packet; the low 24
					// bits count the whole packet including its 7-byte header. A value of
					// 0x01000020 means compressed and 32 bytes long, so the next record starts at
					// off + 36.
					int raw = (int)Packet.readUnsigned( reply, off + 6, 4 );
					Packet packet = new Packet( reply, off + 4, raw );
					packet.requestId = (int)Packet.readUnsigned( reply, off, 4 );
					// Any reply with a matching ID, not only the answer to a timed command, clears
					// that timeout.
					timeouts.remove( new Integer( packet.requestId ) );
					Display2.responses.addElement( packet );
					off += 4 + ( raw & 0xffffff );
				}
			}
			catch ( Exception e )
			{
				// 失败的交换带走了其中的请求: 它们立即超时
				for ( int i = 0 ; i < sent.size() ; i++ )
				{
					int[] state = (int[])timeouts.get( new Integer( ( (Packet)sent.elementAt( i ) ).requestId ) );
					if ( state != null )
					{
						state[1] -= 60001;
					}
				}
				try
				{
					// Waiting one second keeps a failing link from being retried in a tight loop.
					Thread.sleep( 1000 );
				}
				catch ( InterruptedException e2 )
				{
				}
			}
			// 交换失败时同样检查: 发出的请求随失败的交换丢失, 由超时提示告知玩家
			checkTimeouts();
		}
	}

}
