/*
 * A jpServ built on an already closed socket fails on its streams and must not remain in jplink's
 * connection table.
 */
package jp.brisarex.jplink;

import static org.junit.Assert.*;

import java.net.Socket;

import org.junit.Test;

public class jpServTest
{
	@Test
	public void streamFailureDropsOnlyThatConnection() throws Exception
	{
		Socket socket = new Socket();
		socket.close();
		jpServ serv = new jpServ(socket, new jplink());
		assertNull(jplink.getConn(serv.toString()));
	}
}
