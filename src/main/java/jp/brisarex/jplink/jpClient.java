/*
 * Runs the dialing side of a link. setGateOpen opens a socket, starts this object as a reader
 * thread and sends JOIN. run then answers the peer's NAME? and PASS? prompts, applies any
 * CHANGLINKNAME rename and, on JPSYSTEM:ENGAGE, registers the link with jplink under its final
 * name. Once engaged, each non-null received line is handed to jplink.JpCommandRunning.
 * sendCommand is the synchronized write path shared by callers and the reader thread, and
 * setCloseConnection tears the socket down.
 */
package jp.brisarex.jplink;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import jp.brisarex.LogPrint;
import jp.brisarex.socket.JpSocket;

class jpClient extends jpLinkParrent implements Runnable{

	Socket sk = null;
	PrintWriter out;
	BufferedReader in;
	String strUser = "";
	String strPass = "";
	/**
	 * Set to the name sent in reply to NAME?, so it keeps the requested name after a CHANGLINKNAME
	 * rename replaces strUser.
	 */
	String strOldName = "";

	/*
	 * メインスレッドへの参照
	 */
	jplink linkUnit = null;

	/*
	 * 識別フラグ
	 * 接続先端末とのコネクションが有効になったらtrue
	 */
	boolean blnEngage = false;

	/*
	 * 識別フラグ
	 * 接続名としてFixしたらtrue
	 */
	boolean blnFixedResult= false;

	/**
	 * コンストラクタ<br>
	 * <p>
	* メインスレッドへの参照をフィールドに保存
	*
	* @param jpl メインクラスのインスタンク参照
	*/
	public jpClient(jplink jpl){

		linkUnit = jpl;
	}

	/**
	* サーバーにアクセスし、入力とパスワードを送ります。
	* 送っただけで、内部ではなにもしません。
	* サーバーからの返信でスレッドが動いていれば、そのサーバーリストに記憶されます。
	*
	* @param strServerName 接続するサーバーIPアドレス
	* @param intPort 接続するポート番号
	* @param strTmpUsr サーバーに接続するユーザー
	* @param strTmpPass サーバーに接続するパスワード
	* @return 接続が正常終了した場合は true
	*/
	public synchronized boolean setGateOpen(String strServerName, int intPort,String strTmpUsr,String strTmpPass,boolean waitresult){
		boolean blnRet = false;
		Thread thread = null;

		try {
			strUser = strTmpUsr;
			strPass = strTmpPass;

			// openConnection must run before the thread starts, because run reads from the in
			// stream it creates.
			sk = openConnection(strServerName,intPort);
			LogPrint.setLogPrint("コネクションを確立しました","I");

			// The reader starts before anything is sent, so the server's NAME? prompt is always
			// handled.
			thread = new Thread(this);
			thread.start();

			// If jplink already holds a connection under this user name, the server is told first,
			// so it appends a date-time suffix and answers with CHANGLINKNAME.
			if(jplink.getConn(strUser) != null){
				sendCommand("NAMECONFLICT:");
			}

			sendCommand("JOIN");
			blnRet = true;


		} catch (Exception e) {
			// If openConnection throws, no reader thread has been started, sk is reset to null and
			// false is returned.
			LogPrint.setLogPrint("コネクションを確立できませんでした","I");
			sk = null;
		}

		return blnRet;
	}

	/**
	* 接続相手の端末名を返します
	*
	* @return 接続相手の端末名
	*/
	public String getUnitName(){

		return strUser ;
	}

	/**
	* 接続相手の端末名をセットします
	*
	* @param user 接続相手の端末名
	*/
	public void setUnitName(String user){

		strUser = user ;
	}

	/**
	* 接続先の旧名を返します
	*
	* @return 旧名
	*/
	public String  getOldName(){

		return strOldName ;
	}

	/**
	* 接続を切断します
	*
	* @return
	*/
	public boolean Close(){
		boolean blnConn = false;
		// setCloseConnection handles IOException itself, so false is returned only for an
		// unchecked exception.
		try {
			setCloseConnection();//接続を切断
			blnConn = true;
		} catch (Exception e) {
			blnConn = false;
		}
		return blnConn;
	}

	/**
	 * スレッドを実行したものが
	 * 必ず実装しなくてはならないインターフェイス
	 * <p>
	 * スレッドを配置している場合、返信の
	 * 電文があった場合に引数として返します
	 */
	public String JpCommandRunning(String strCommand) {
		sendCommand(strCommand);

		return "";
	}

	/**
	* サーバーからポートを通じ、データの返信があった場合の処理
	*/
	public void run() {

		String strWord = "";
		boolean blnLoop = true;


		while(blnLoop){
			try {
				// readLine returns null at end of stream.
				strWord = in.readLine();

				/*
				 * 接続が完全ならばJPサーバーコマンド以外をメインコマンドに渡す
				 */
				if(blnEngage && strWord != null){
					jplink.JpCommandRunning(strWord,getUnitName());

				} else if(!blnEngage){
					// The server sends NAME?, then PASS?, then CHANGLINKNAME if it renamed the
					// link, then JPSYSTEM:ENGAGE or JOINERR.
					if("NAME?".equals(strWord)){
						sendCommand("NAME:" + strUser);
						strOldName = strUser;

					}else if("PASS?".equals(strWord)){
						sendCommand("PASS:"+ strPass);

					}else if("JOINERR".equals(strWord)){
						LogPrint.setLogPrint("接続できませんでした","E");
						blnLoop = false;
						jplink.setConnResult(getUnitName(),blnEngage);
						// Marks that a connection result has been reported to jplink.
						blnFixedResult = true;

					}else if(strWord.indexOf("CHANGLINKNAME:") >= 0){

						// Takes everything after the first marker, e.g. "CHANGLINKNAME:pc1X" gives
						// "pc1X". The server sends this before ENGAGE, so the new name is the one
						// registered below.
						String strChangeName = strWord.substring(
								strWord.indexOf("CHANGLINKNAME:") + "CHANGLINKNAME:".length(),strWord.length());

						setUnitName(strChangeName);
					}else if("JPSYSTEM:ENGAGE".equals(strWord)){
						blnEngage = true;
						String linkedId = getUnitName();
						// Re-keys this connection in jplink from its toString() identity to the
						// agreed link name.
						jplink.moveConn(toString(),linkedId);
						LogPrint.setLogPrint("接続名[" + linkedId + "]として接続に成功しました。","I");
						jplink.setConnResult(linkedId,linkedId,blnEngage);
						blnFixedResult = true;
					}
				}

			/*
			 * 無限ループ回避
			 */
			if(blnEngage && strWord == null){
				// After engagement a null read means the peer closed the stream, so the loop stops
				// and the name leaves the view.
				blnLoop = false;
				linkUnit.removeViewName(getUnitName());
			}
			} catch (Exception e) {
				LogPrint.setLogPrint("コネクションが切断されましたCL","I");
				blnLoop = false;
				linkUnit.removeViewName(getUnitName());

				blnFixedResult = true;

			}
		}
		try {
			// Runs after every exit from the loop. An already closed socket is skipped inside
			// setCloseConnection.
			setCloseConnection();//接続を切断



		} catch (Exception e) {
		}

	}

	/**
	* サーバーに接続します
	* 接続に失敗したときは返信スレッドは作成されません
	*
	* @param host サーバーIPアドレス
	* @param port サーバーポート
	* @return ソケット
	* @throws IOException
	* @throws UnknownHostException
	*/
	public Socket openConnection(String host, int port)
		throws IOException, UnknownHostException {

			Socket socket = new JpSocket(host, port);

			out =
				new PrintWriter(
					socket.getOutputStream());
			in =new BufferedReader(new InputStreamReader(socket.getInputStream()));

			return socket;
	}

	/**
	* サーバーとの接続を切断します
	*
	*/
	public void setCloseConnection() {
		try {
	//クライアント側の接続の切断

			if((sk != null) &&
			   (!sk.isClosed())){

				// Because of the isClosed check, a second call, from Close and from run's exit,
				// neither logs nor calls jpLinkCut again.
				sk.close();
				LogPrint.setLogPrint("接続[" + getUnitName() + "]が切断しました。","I");

				jpLinkCut();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	* サーバーまたは、接続先端末へコマンドを送ります
	*
	* @param strWord
	*/
	public synchronized void sendCommand(String strWord){
		try {

			// sendCommand is synchronized, so lines from the reader thread and from other callers
			// do not interleave. Flushing sends each command at once.
			out.println(strWord);
			out.flush();

		} catch (Exception e) {
			setCloseConnection();
			e.printStackTrace();
		}

	}

}
