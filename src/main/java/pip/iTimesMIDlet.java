package pip;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Display2;
import unnamed.MainCanvas;
import unnamed.Packet;

/**
 * The MIDlet the phone starts. The server URL and the WAP proxy address come from the application's
 * properties (JAD or manifest): Server-URL and WAP-Proxy.
 */
public final class iTimesMIDlet extends MIDlet
{
	public static iTimesMIDlet	instance;

	public boolean				running;

	private MainCanvas			canvas;

	protected void startApp()
	{
		if ( canvas != null )
		{
			MainCanvas.display.setCurrent( canvas );
			return;
		}

		instance	= this;
		running		= true;

		Display2.url	= getAppProperty( "Server-URL" );
		String proxy	= getAppProperty( "WAP-Proxy" );
		if ( proxy != null )
		{
			Packet.proxy	= proxy;
		}

		MainCanvas.display	= Display.getDisplay( this );
		canvas	= new MainCanvas();
		MainCanvas.loadResources();
		MainCanvas.display.setCurrent( canvas );
		new Thread( canvas ).start();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp( boolean unconditional )
	{
		running	= false;
	}

	// 退出游戏
	public static void quit()
	{
		instance.destroyApp( true );
		instance.notifyDestroyed();
	}
}
