/*
 * Unit that links nodes over TCP. doAction opens a server socket, and a background thread turns
 * each accepted socket into a connection; setGateOpen starts an outgoing client and waits for its
 * result. All connections share one static table keyed by link name, filled by the connection
 * constructor and renamed by moveConn. sendUnit looks up a connection and hands it a command, and
 * commands arriving from a link run through JpCommandRunning with the thread marked as networked.
 * doQuit closes the listener and every connection in the table.
 */
package jp.brisarex.jplink;

import java.io.IOException;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.brisarex.JpDetailBean;
import jp.brisarex.LogPrint;
import jp.brisarex.UnitBaseCtrl;
import jp.brisarex.UnitBaseImpl;
import jp.brisarex.info.UnitInformation;
import jp.brisarex.jpcommand.JpCommand;
import jp.brisarex.sandbox.SandBox;
import jp.brisarex.unitcontainer.Terminable;

/**
 * JpLinkユニット。
 * ノード同士をTCPで接続し、接続先のノードでJpコマンドを実行する。
 * 【Jpコマンド】jp.brisarex.jplink.setGateOpen('localhost',10413,'nodeA','secret');
 * 【Jpコマンド】jp.brisarex.jplink.sendUnit.nodeA.brisarex.println('hi');
 */
public class jplink extends UnitBaseCtrl implements Terminable
{
	//接続表（接続名 → 接続）
	private static Map<String, jpLinkParrent> mapConn = Collections.synchronizedMap(new LinkedHashMap<String, jpLinkParrent>());

	/**
	 * Default listening port used by doAction unless setPort is called first.
	 */
	private int intPort = 10412;
	private ServerSocket server = null;

	public jplink()
	{
		getUnitDetail().setString("UnitName", "JpLink");
	}

	public void setPort(int port)
	{
		intPort = port;
	}

	/**
	 * ポートで待ち受けを開始する。受け付けた接続はjpServとなる。
	 */
	@Override
	public void doAction()
	{
		try {
			server = new ServerSocket(intPort);
		} catch (IOException e) {
			LogPrint.setLogPrint(this, "ポート" + intPort + "で待ち受けできません。" + e.getMessage(), "E");
			return;
		}
		LogPrint.setLogPrint(this, "ポート" + intPort + "で待ち受けを開始しました。", "I");
		// Captured in a local so the accept loop keeps using this socket even if server is
		// reassigned later.
		ServerSocket serverSocket = server;
		new Thread(() -> {
			// The loop ends once the socket is closed, as doQuit does: accept then throws
			// IOException, which is ignored, and this check exits.
			while (!serverSocket.isClosed()) {
				try {
					// Not stored here, because the connection registers itself in the table when
					// constructed.
					new jpServ(serverSocket.accept(), this);
				} catch (IOException e) {
				}
			}
		}).start();
	}

	@Override
	public void UnitInterfaceListener(String strCngDataKey)
	{
	}

	/**
	 * 接続先ノードに接続する。
	 * @return 接続が成立した場合 true
	 */
	public boolean setGateOpen(String strHost, int intHostPort, String strName, String strPass)
	{
		jpClient client = new jpClient(this);
		if (client.setGateOpen(strHost, intHostPort, strName, strPass, true)) {
			// Polls up to 100 times at 100 ms, about 10 seconds, for the client to settle its
			// result; an interrupt stops waiting early. The return value is whatever blnEngage
			// holds at that point.
			for (int intCount = 0; intCount < 100 && !client.blnFixedResult; intCount++) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			}
		} else {
			// A failed start removes the client from the table, since constructing it already
			// added it.
			client.jpLinkCut();
		}
		return client.blnEngage;
	}

	/**
	 * 接続先へコマンドを送る。
	 */
	public void sendUnit(String strLinkName, String strCommand)
	{
		jpLinkParrent conn = getConn(strLinkName);
		if (conn == null) {
			LogPrint.setLogPrint(this, "接続[" + strLinkName + "]がありません。", "E");
			return;
		}
		conn.JpCommandRunning(strCommand);
	}

	/**
	 * 接続先から受け取ったユニット情報を <接続名>.UnitInformation に保持する。
	 */
	public void setUnitInformation(String strLinkName, String strInformation)
	{
		// Stored under <link>.UnitInformation in this unit's detail bean, replacing any earlier
		// value for that link.
		getUnitDetail().set(strLinkName + ".UnitInformation", new UnitInformation(strInformation, false));
	}

	public void removeViewName(String strLinkName)
	{
		getUnitDetail().remove(strLinkName + ".UnitInformation");
	}

	/**
	 * @return "Pass"が未設定、またはパスワードが一致する場合 true
	 */
	public boolean chkAccessUnit(String strName, String strPass)
	{
		String strMyPass = getUnitDetail().getString("Pass");
		// With no Pass set, any password is accepted; otherwise an exact match is required.
		return strMyPass == null || strMyPass.equals(strPass);
	}

	/**
	 * 接続から受け取ったコマンドを実行する。
	 */
	public static Object JpCommandRunning(String strCommand, String strLinkName)
	{
		LogPrint.setLogPrint("JpLink[" + strLinkName + "]", strCommand, "D");
		// The networked flag is per thread and is reset in finally, so later local commands on the
		// same thread are not treated as remote even if this command throws.
		SandBox.setNetworkedProcess(true);
		try {
			return JpDetailBean.JpCommandRunning(strCommand);
		} finally {
			SandBox.setNetworkedProcess(false);
		}
	}

	public static void setConnResult(String strLinkName, boolean blnResult)
	{
		if (blnResult) {
			LogPrint.setLogPrint("JpLink", "接続[" + strLinkName + "]が成立しました。", "I");
		} else {
			LogPrint.setLogPrint("JpLink", "接続[" + strLinkName + "]が成立しませんでした。", "E");
		}
	}

	/**
	 * 接続の成立時は、接続先へ自ノードの起動ユニットの情報を送る。
	 */
	public static void setConnResult(String strLinkName, String strOldName, boolean blnResult)
	{
		setConnResult(strLinkName, blnResult);
		// Looks up the startup unit by name; if it is not registered, or the link failed, nothing
		// is sent.
		UnitBaseImpl unit = JpDetailBean.getInstance().getUnit("jp." + JpDetailBean.getlocalunit());
		jpLinkParrent conn = getConn(strLinkName);
		if (blnResult && unit != null && conn != null) {
			// Asks the other node to record this node's startup unit information under the link
			// name.
			conn.JpCommandRunning("jp.brisarex.jplink.setUnitInformation(" + JpCommand.getParamWord(strLinkName) + ","
					+ JpCommand.getParamWord(JpDetailBean.getUnitInformation(unit).getInformation()) + ");");
		}
	}

	/**
	 * @return CHANGLINKNAME前の接続名（無い場合は接続名）
	 */
	public static String getOldLinkName(String strLinkName)
	{
		jpLinkParrent conn = getConn(strLinkName);
		// An empty old name means the connection was never renamed.
		if (conn == null || "".equals(conn.getOldName())) {
			return strLinkName;
		}
		return conn.getOldName();
	}

	static void setConn(jpLinkParrent conn)
	{
		// Keyed by toString() until moveConn moves the entry to its link name.
		mapConn.put(conn.toString(), conn);
	}

	static void removeConn(jpLinkParrent conn)
	{
		// Removing through values() drops the entry under whatever name it currently has.
		mapConn.values().remove(conn);
	}

	public static void moveConn(String strOld, String strLinkName)
	{
		// Locking the map makes the remove and put one step, so no other caller sees the
		// connection missing in between.
		synchronized (mapConn) {
			jpLinkParrent conn = mapConn.remove(strOld);
			if (conn != null) {
				mapConn.put(strLinkName, conn);
			}
		}
	}

	public static jpLinkParrent getConn(String strLinkName)
	{
		return mapConn.get(strLinkName);
	}

	public static int size()
	{
		return mapConn.size();
	}

	/**
	 * @return i番目の接続名
	 */
	public static String get(int intConn)
	{
		synchronized (mapConn) {
			// Indexes follow insertion order; a renamed connection moves to the end.
			return new ArrayList<String>(mapConn.keySet()).get(intConn);
		}
	}

	public static String getNowDate()
	{
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	public static String getNowTime()
	{
		return new SimpleDateFormat("HHmmss").format(new Date());
	}

	/**
	 * 待ち受けと全ての接続を閉じる。
	 */
	@Override
	public void doQuit()
	{
		try {
			if (server != null) {
				server.close();
			}
		} catch (IOException e) {
		}
		List<jpLinkParrent> lstConn;
		// Takes a snapshot under the lock, so entries removed while closing do not disturb the
		// loop.
		synchronized (mapConn) {
			lstConn = new ArrayList<jpLinkParrent>(mapConn.values());
		}
		for (jpLinkParrent conn : lstConn) {
			conn.Close();
		}
	}
}
