/*
 * Client socket for links that connects to the given host and port in its constructor, as Socket
 * does.
 */
package jp.brisarex.socket;

import java.io.IOException;
import java.net.Socket;

/**
 * JpLinkのクライアント側ソケット
 */
public class JpSocket extends Socket
{
	public JpSocket(String host, int port) throws IOException
	{
		super(host, port);
	}
}
