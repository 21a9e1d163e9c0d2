package jp.brisarex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import jp.brisarex.jpcommand.JpCommand;
import jp.brisarex.sandbox.SandBox;

/**
 * 起動ユニットのJavaBean顔
 */
public class UnitDetailBean implements Serializable
{
	//ユニットを保持するハッシュ
	private HashMap<String, Object> UnitObject = new HashMap<String, Object>();

	private List<String> listDataName = new ArrayList<String>();
	
	//Listenerユニット登録用
	private LinkedList<Object> lstUnit = new LinkedList<Object>();

	private boolean closed;
	
	public UnitDetailBean()
	{
	}

	public List<String> getDataList()
	{
		return listDataName;
	}

	/**
	 * ユニットの要素をハッシュに追加する。
	 * @param strDataName	ユニットに与えられた固有名詞
	 * @param objUnit		ユニットの要素
	 * @return	無し
	 */
	public void set(String strDataName,Object objUnit)
	{
		// The name is added to the ordered list only when it is not listed yet, so overwriting, or
		// setting again after remove, keeps the original index.
		Object getUnitTmp = UnitObject.get(strDataName);

		if (getUnitTmp == null && !listDataName.contains(strDataName)) {
			listDataName.add(strDataName);
		}
		
		//ユニットを保持する
		UnitObject.put( strDataName, objUnit );
		
		//共変値変更
		invokeReply(strDataName);
	}

	/**
	 * ユニットの要素をハッシュから抽出する。
	 * @param dataKeyName	ユニットに与えられた固有名詞
	 * @return		ユニットの要素
	 */
	public Object get(String dataKeyName)
	{
		
		if ( UnitObject.get(dataKeyName) == null)
			return null;

		// Every read with a non-null value also fires that key's replies before returning.
		invokeReply(dataKeyName);
		
		return UnitObject.get(dataKeyName);
	}
	/**
	 * ユニットの要素をハッシュから削除する。
	 * @param strUnitNM	ユニットに与えられた固有名詞
	 */
	public void remove(String strUnitNM)
	{
		// The name stays in listDataName, so size() still counts it and get(int) returns null at
		// its index.
		UnitObject.remove( strUnitNM );
	}

	
	/**
	 * ユニットの要素をハッシュから抽出する。
	 * @param intUnit	ユニットの番号
	 * @return		ユニットの要素
	 */
	public Object get(int intUnit)
	{
		// Only the upper bound is checked; a negative index reaches ArrayList.get.
		if ( intUnit >= listDataName.size())
			return null;
			
		return UnitObject.get( listDataName.get(intUnit) );
	}

	/**
	 * ユニットに文字列型をセットする。
	 * @param strUnitNM		ユニットに与えられた固有名詞
	 * @param strValue		設定する文字列
	 * @return 無し
	 */
	public void setString(String strUnitNM,String strValue)
	{
		this.set(strUnitNM, strValue);
	}
	
	/**
	 * ユニットの値を文字列型で設定する。setStringと同じ。
	 * @see setString(String, String)
	 * @param strUnitNM		ユニットに与えられた固有名詞
	 * @param strValue		設定する文字列
	 * @return 無し
	 */
	public void setValue(String strUnitNM,String strValue)
	{
		this.setString(strUnitNM, strValue);
	}

	/**
	 * ユニットから文字列型を抜き出す。
	 * @param strUnitNM		ユニットに与えられた固有名詞
	 * @return ユニットの文字列型
	 */
	public String getString(String strUnitNM)
	{
		Object obj = get(strUnitNM);
		
		if(obj == null)
			return null;

		if (obj instanceof String)
			return (String)obj;
		else
			return null;
	}

	/**
	 * ユニットにboolean型をセットする。
	 * @param strUnitNM		ユニットに与えられた固有名詞
	 * @param boolValue		設定するboolean型データ
	 * @return 無し
	 */
	public void setboolean(String strUnitNM,boolean boolValue)
	{
		this.set(strUnitNM, new Boolean(boolValue));
	}
	
	/**
	 * ユニットの値をboolean型で設定する。setと同じ。
	 * @param strUnitNM		ユニットに与えられた固有名詞
	 * @param boolValue		設定するboolean型データ
	 * @return 無し
	 */
	public void setValue(String strUnitNM,boolean boolValue)
	{
		this.set(strUnitNM, new Boolean(boolValue));
	}

	
	/**
	 * ユニットからboolean型を抜き出す。
	 * @param strUnitNM		ユニットに与えられた固有名詞
	 * @return ユニットのboolean型
	 */
	public boolean getboolean(String strUnitNM)
	{
		Object obj = get(strUnitNM);
		
		if(obj == null)
			return false;

		if (obj instanceof Boolean)
			return ((Boolean)obj).booleanValue();
		else
			return false;
	}
	
	/**
	 * @return	登録されたListenerユニットの数
	 */
	public int getUnitListenerSize()
	{
		return lstUnit.size();
	}

	/**
	 * @param intAction	Listenerユニットの番号
	 * @return	Listenerユニット
	 */
	public Object getUnitListener(int intAction)
	{
		return lstUnit.get(intAction);
	}

	/**
	 * Unit管理用リストに登録する。
	 * @param strUnitNM		ユニット固有名詞
	 * @return 無し
	 */
	public void addUnitListener(String strUnitNM)
	{
		
		// A true marker keeps the same unit from being added to lstUnit twice; removeUnitListener
		// sets it false, so the unit can be added again.
		if (this.getboolean(strUnitNM+".UnitInterfaceListener"))
			return;

		this.set(strUnitNM+".UnitInterfaceListener", true);
		
		lstUnit.add(strUnitNM);
	}

	/**
	 * @param strUnitNM		ユニット固有名詞
	 * @return 無し
	 */
	public void removeUnitListener(String strUnitNM)
	{
		this.set(strUnitNM+".UnitInterfaceListener", false);
		
		lstUnit.remove(strUnitNM);
	}

	/**
	 * ユニットのDaemon値を設定する。
	 * @param boolValue		設定するboolean型データ
	 */
	public void setDaemon(boolean boolValue)
	{
		this.setValue("Daemon", boolValue);
	}

	/**
	 * ユニットのDaemon値を返す。
	 * @return Daemon値
	 */
	public boolean isDaemon()
	{
		return this.getboolean("Daemon");
	}


	/**
	 * 引数セットのリプライ共変値をセットする。
	 * @param strUnitValueNM	ユニットに与えられた固有名詞
	 * @param strReplyTo		ユニットに与えられた固有名詞
	 * @param strReplyKey		ユニットに返す引数
	 */
	public void setReply(String strUnitValueNM,String strReplyTo ,String strReplyKey)
	{
		// Example: setReply("a","jp.x","b") with no list yet stores "a.ReplyToLst"=[jp.x] and
		// "a.ReplyKeyHash"={"a.Reply.jp.x":"b"}. A second call for the same target only replaces
		// the key, so no target is listed twice.
		try{
			if ( this.get(strUnitValueNM+".ReplyToLst") == null ) {
				LinkedList<String> ReplyToLst = new LinkedList<String>();
				ReplyToLst.add(strReplyTo);
				HashMap<String, String> ReplyKeyHash = new HashMap<String, String>();
				ReplyKeyHash.put(strUnitValueNM+".Reply."+strReplyTo ,strReplyKey);
				
				this.set(strUnitValueNM+".ReplyToLst",ReplyToLst);
				this.set(strUnitValueNM+".ReplyKeyHash",ReplyKeyHash);
			}
			else{
				LinkedList ReplyToLst = (LinkedList)this.get(strUnitValueNM+".ReplyToLst");
				HashMap<String, String> ReplyKeyHash = (HashMap<String, String>)this.get(strUnitValueNM+".ReplyKeyHash");
				String strKey = ReplyKeyHash.get(strUnitValueNM+".Reply."+strReplyTo);
				if (strKey != null) {
					ReplyKeyHash.put(strUnitValueNM+".Reply."+strReplyTo ,strReplyKey);
				} else {
					ReplyKeyHash.put(strUnitValueNM+".Reply."+strReplyTo ,strReplyKey);
					ReplyToLst.add(strReplyTo);
				}
			}
		} catch( Exception e ) {
			LogPrint.setLogPrint(e.getMessage(),"E");
		}

	}

	/**
	 * 引数セットのリプライを実行する。
	 * @param unitValueNM	ユニットに与えられた固有名詞
	 */
	public boolean invokeReply(String unitValueNM)
	{
		boolean result = false;
		Throwable t = new Throwable();
		// Index 2 is the caller of set/get, not invokeReply itself (0) or set/get (1). For
		// setString("a","v"), the chain setString → set → invokeReply gives "setString", so
		// replies call setString on each target. A name without "set" (for example getString
		// through get) falls back to "setValue".
		StackTraceElement element = t.getStackTrace()[2];
		String methodName = element.getMethodName();
		try{
			// Replies for "a" live under "a.ReplyToLst" (target names) and "a.ReplyKeyHash" (keys
			// "a.Reply.<target>"). Reading UnitObject directly avoids calling get(), which would
			// call invokeReply again.
			LinkedList<String> lstReplyTo = (LinkedList<String>)this.UnitObject.get(unitValueNM+".ReplyToLst");
			if ( lstReplyTo != null ) {
				HashMap<String, String> hashReplyKey = (HashMap<String, String>)this.UnitObject.get(unitValueNM+".ReplyKeyHash");
				if ( hashReplyKey == null ) {
					return result;
				}
				
				for(String strReplyTo : lstReplyTo) {
					String strReplyKey = null;
					if ( hashReplyKey.get(unitValueNM+".Reply."+strReplyTo) != null ) {
						strReplyKey = hashReplyKey.get(unitValueNM+".Reply."+strReplyTo);
					} 
					
					if (strReplyTo != null) {
						Object objJpRet = null;

						// A value stored under "<name>.ReplyValue" is sent in place of the stored
						// value itself.
						if(this.UnitObject.get(unitValueNM+".ReplyValue") != null) {
							objJpRet = this.UnitObject.get(unitValueNM+".ReplyValue");
						} else {
							objJpRet = this.UnitObject.get(unitValueNM);
						}

						if (strReplyKey == null) {
							strReplyKey = unitValueNM;
						}
						String strExecMethod = "setValue";
						if (methodName.indexOf("set") >= 0) {
							strExecMethod = methodName;
						}

						// The strings "true" and "false" are sent as Boolean, so getParamWord
						// formats them as booleans, not strings.
						if( "true".equals(objJpRet) ) objJpRet = new Boolean(true);
						if( "false".equals(objJpRet) ) objJpRet = new Boolean(false);

						String strCommand =  strReplyTo+"."+strExecMethod+"("+
							JpCommand.getParamWord(strReplyKey)+","+
							JpCommand.getParamWord(objJpRet)+
						");";
						 
						LogPrint.setLogPrint( "JpCommand :: 実行" ,"リプライの発行："+strReplyTo+"::"+strReplyKey,"D");
						JpDetailBean.JpCommandRunning(strCommand);
					}
				}
			}
			
			result = true;
		} catch( Exception e ) {
			result = false;
			LogPrint.setLogPrint( "JpCommand :: 実行","リプレイ実行が失敗しました。"+e.getMessage(),"E");
			StackTraceElement[] stack = e.getStackTrace();
			for (int i = 0; i < stack.length; i++) {
				LogPrint.setLogPrint( e.getClass().getName(), stack[i].toString(), "E");
			}
		}
		
		return result;
	}

	
	/**
	 * 全てのユニットリストを参照
	 */
	public int size()
	{
		return listDataName.size();
	}

	/**
	 * 個別のユニットリストを参照
	 * @param intUnit	ユニットの番号
	 * @return	ユニット名
	 */
	public String getUnitName(int intUnit)
	{
		if ( intUnit >= listDataName.size()) {
			return null;
		}
		return listDataName.get(intUnit);
	}


	/**
	 * ユニットにユニット名をセットする。
	 * @param tmpUnitNM		ユニットに与えられた固有名詞
	 */
	public void setUnitNM(String tmpUnitNM)
	{
		setString("ThisUnitName", tmpUnitNM);
	}
	/**
	 * ユニット名をゲットする。
	 * @return		ユニットの要素
	 */
	public String getUnitNM()
	{
		// A non-String stored under "ThisUnitName" fails the cast, and null is returned.
		String value = null;
		try {
			value = ( String ) get("ThisUnitName");
		} catch (Exception e) {
			return null;
		}
		return value;
	}

	public boolean isClosedMode() {
		return closed;
	}

	public void setClosedMode(boolean closed) {
		// Only a process that is not networked may change the mode. A log line is written only
		// when the value actually changes.
		if (!SandBox.isNetworkedProcess()) {
			if (this.closed != closed) {
				this.closed = closed;
				if (closed) {
					LogPrint.setLogPrint("jp."+getString("MyJpPath"), "自閉症モードを設定しました。", "I");
				} else {
					LogPrint.setLogPrint("jp."+getString("MyJpPath"), "自閉症モードを解除しました。", "I");
				}
			}
		} else {
			LogPrint.setLogPrint("jp."+getString("MyJpPath"), "ネットワーク越しの自閉症モードの設定は出来ません。", "E");
		}
	}
}
