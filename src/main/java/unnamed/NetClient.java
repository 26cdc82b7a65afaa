package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class NetClient implements Listener, Runnable
{

	static private int					counter		= 1;

	private Vector						pending;

	// (请求 ID => {命令, 时间})，需要超时检查的请求
	private static Hashtable			timeouts	= new Hashtable();

	// 按命令号索引的位表, 置位的命令需要超时检查
	private static int[] flagBits = new int[] {
		260554752, 0, -2081944384, -24963,
		50312
	};

	public NetClient( String url ) throws IOException
	{
		byte[] handshake = new byte[] {
			85, 87, 65, 80, 50
		};
		pending	= new Vector();

		long start = System.currentTimeMillis();

		timeouts.clear();

		HttpConnection http = Packet.openConnection( url, NetworkChecker.isOnline() );
		http.setRequestMethod( HttpConnection.POST );

		int code = http.getResponseCode();

		if ( code != HttpConnection.HTTP_OK )
		{
			throw new IOException();
		}
	}

	public final void start2()
	{
		new Thread( this ).start();
	}

	public final void checkTimeouts()
	{
		if ( timeouts.size() <= 0 )
		{
			return;
		}

		Vector keys = new Vector();

		int now = (int)System.currentTimeMillis();

		for ( Enumeration e = timeouts.keys() ; e.hasMoreElements() ; )
		{
			Integer key = (Integer)e.nextElement();	// 包的请求ID == requestId
			if ( now - ( (int[])timeouts.get( key ) )[1] > 60000 )
			{
				keys.addElement( key );
			}
		}

		for ( int i = 0 ; i < keys.size() ; i++ )
		{
			Integer requestId	= (Integer)keys.elementAt( i );
			int[] state			= (int[])timeouts.get( requestId );

			timeouts.remove( requestId );

			int requestCommand	= (int)state[0];

			try
			{
				Packet sysPacket = new Packet( (short)-1 );
				sysPacket.writeByte( (byte)0 );
				sysPacket.writeString( "服务器超时: " +
					requestCommand  + " , " + requestId );
				sysPacket.finish();
				sysPacket.requestId	= requestId.intValue();

				Display2.receivedPackets.addElement( sysPacket );
			}
			catch ( Exception e1 )
			{
			}
		}
	}

	private int enqueue( Packet packet, boolean needRecvRequest )
	{
		synchronized ( this )
		{
			if ( ++counter < 0 )
			{
				counter	= 0;
			}

			packet.requestId	= this.counter;
		}

		if ( (packet.command & 65535) / 32 < flagBits.length &&
			( flagBits[(packet.command & 65535) / 32] & 1 << (packet.command & 65535) % 32 ) != 0 )
		{
			Integer packetId	= new Integer( packet.requestId );
			int[] info			= new int[] {
				packet.command & 65535, (int)System.currentTimeMillis()
			};

			timeouts.put( packetId, info );
		}

		pending.addElement( packet );

		return counter;
	}

	public final int send( Packet packet )
	{
		return enqueue( packet, true );
	}

	public final void sendHeartbeat()
	{
		Packet heartbeat = new Packet( (short)91 );

		this.enqueue( heartbeat, true );
	}

	public final void run()
	{
	}

}
