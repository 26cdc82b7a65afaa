package unnamed;

/** 待发送包的接收者 (NetClient), PacketSender 把延迟发送的包交给它 */
public interface Listener
{
	int send( Packet p );
}
