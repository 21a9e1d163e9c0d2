/*
 * Handles one accepted socket on the answering side of a link. The constructor wraps the socket's
 * streams and starts this object as a reader thread, and run drives the handshake. JOIN is
 * answered with NAME?, the NAME: reply with PASS?, and the PASS: reply is checked through
 * linkUnit.chkAccessUnit. On success the name is made unique, registered with jplink and
 * JPSYSTEM:ENGAGE is sent; otherwise JOINERR ends the connection. After that, lines go to
 * jplink.JpCommandRunning until the stream ends.
 */
package jp.brisarex.jplink;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import jp.brisarex.LogPrint;

class jpServ extends jpLinkParrent implements Runnable{


	private Socket socConnection = null;

	PrintWriter out;
	BufferedReader in;

	/**
	 * Name first given in NAME:, kept while strUser may gain a suffix.
	 */
	String strOldName = "";
	String strUser = "";
	String strPass = "";

	/*
	 * フレームワークへの参照値
	 */
	jplink linkUnit = null;

	/**
	* コンストラクタ<br>
	* <p>
	* @param sock ソケットコネクション
	* @param jpl フレームワークのメインクラスのインスタンク参照
	*/
	public jpServ(Socket sock,jplink jpl) {

		//フレームワークへの参照値をセット
		linkUnit = jpl;
		socConnection = sock;

		// With no socket, no streams or reader thread are created, and run would also return at
		// once.
		if (socConnection == null) {
			return;
		}
		try {
			out =
				new PrintWriter(
					socConnection.getOutputStream());
			in =
				new BufferedReader(
					new InputStreamReader(
						socConnection.getInputStream()));

		} catch (IOException e) {
			e.printStackTrace();
			// この接続だけを切断する
			setCloseConnection();
			jpLinkCut();
			return;
		}

		// The thread starts only once both streams exist, since run reads from in and replies
		// through out.
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	* 接続相手の端末名を返します
	*
	* @return 接続相手の端末名
	*/
	public String getUnitName(){

		return strUser;
	}

	/**
	* 接続相手の端末名をセットします
	*
	* @param user 接続相手の端末名
	*/
	public void setUnitName(String user){

		strUser = user;
	}

	/**
	* 接続先の旧名を返します
	*
	* @return 旧名
	*/
	public String  getOldName(){

		return strOldName;
	}

	/**
	* 接続を切断します
	*
	* @return
	*/
	public boolean Close(){
		boolean blnConn = false;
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
	* クライアントからポートを通じ、データの返信があった場合の処理
	*/
	public void run() {
		boolean blnConn = true;
		String strWord = "";
		boolean blnLink = false;
		// Set when the client already has a link under its own name. It forces a suffix even if
		// this side has no such link.
		boolean nameConflict = false;

		if (socConnection == null) {
			return;
		}

		while(blnConn){
			try{

				strWord = in.readLine();

				if(strWord != null){
					/*
					 *まだ接続作法前
					 */
					if(!blnLink){

						if(strWord.startsWith("NAMECONFLICT:")){
							System.out.println("NAMECONFLICT");
							nameConflict = true;

						}else if(strWord.startsWith("JOIN")){
							sendCommand("NAME?");

						}else if(strWord.startsWith("NAME:")){
							setUnitName(strWord.substring(
									strWord.indexOf("NAME:") + "NAME:".length(),strWord.length()));
							strOldName = getUnitName();
							sendCommand("PASS?");

						}else if(strWord.indexOf("CHANGLINKNAME:") >= 0){
							String strChangeName = strWord.substring(
									strWord.indexOf("CHANGLINKNAME:") + "CHANGLINKNAME:".length(),strWord.length());

							setUnitName(strChangeName);
							sendCommand("PASS?");

						}else if(strWord.indexOf("PASS:") >= 0){
							// The password is everything after the first PASS:, e.g. "PASS:abc"
							// gives "abc".
							strPass = strWord.substring(
									strWord.indexOf("PASS:") + "PASS:".length(),strWord.length());

							if(linkUnit.chkAccessUnit(strUser,strPass)){
								blnLink = true;//接続可

								String unitName = getUnitName();
								String linkName = getUnitName();

								// If "pc1" is taken, the link name becomes "pc1" followed by
								// jplink's current date and time strings, while unitName keeps
								// "pc1".
								if((jplink.getConn(linkName) != null) || (nameConflict) ){
									linkName += jplink.getNowDate() + jplink.getNowTime();
									setUnitName(linkName);
								}

								jplink.moveConn(toString(),linkName);


								// CHANGLINKNAME goes out before ENGAGE, so the client registers
								// under the suffixed name.
								if(!unitName.equals(linkName)){
									sendCommand("CHANGLINKNAME:" + linkName);
								}


								LogPrint.setLogPrint("JPSYSTEM:ENGAGE:LinkName[" + linkName + "]","I");
								sendCommand("JPSYSTEM:ENGAGE");

								jplink.setConnResult(linkName,unitName,true);

							}else{
								sendCommand("JOINERR");
								blnConn = false;
								jplink.setConnResult(getUnitName(),false);
							}
						}
					/*
					 *接続作法完了
					 */
					}else{
							jplink.JpCommandRunning(strWord,getUnitName());

					}
				}else{
					// A null read means the client closed the stream.
					blnConn = false;
				}
			} catch (Exception e) {
				blnConn = false;
			}
		}

		try {
			setCloseConnection();//接続を切断
		} catch (Exception e) {
		}
		// Runs on every exit, including JOINERR and read failures.
		linkUnit.removeViewName(getUnitName());
	}

	/**
	* クライアントとの接続を切断します
	*
	*/
	public void setCloseConnection() {
		try {

			// Because of the closed check, repeated calls log and call jpLinkCut only once.
			if((socConnection != null) && (!socConnection.isClosed())){
				socConnection.close();
                LogPrint.setLogPrint("接続[" + getUnitName() + "]を切断しました。","I");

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

			out.println(strWord);
			out.flush();

		} catch (Exception e) {
			// A failed write closes the socket, and no exception reaches the caller.
			setCloseConnection();
		}

	}

}
