/*
 * Gathers descriptive data about a unit as a map from type key to UnitInfoData, built either from
 * a live unit or by parsing a string that getInformation produced. From a live unit, fields come
 * from JpDetailBean, public methods come from reflection, and child unit names and the node ID are
 * added as further entries. getInformation writes every value as a type:value pair joined by
 * commas, escaping commas and colons inside values with token words, and the string constructor
 * splits the text and reverses that escaping. When a proxy path is set, method values have the
 * tree path rewritten to it on output, and parsing in proxy mode drops the proxy count.
 */
package jp.brisarex.info;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import jp.brisarex.JpDetailBean;
import jp.brisarex.ProxyUnit;
import jp.brisarex.UnitBaseImpl;
import jp.brisarex.UnitDetailBean;
import jp.brisarex.jplink.jplink;

public class UnitInformation {
	/**
	 * One entry per type key; storing an entry under a key that is already present replaces the
	 * whole entry, values included.
	 */
	private HashMap<String, UnitInfoData> hashInfoData = new HashMap<String, UnitInfoData>();
	public final static String NAME = "INFO_NAME";
	public final static String VERSION = "INFO_VERSION";
	public final static String CREATOR = "INFO_CREATOR";
	public final static String SINCE = "INFO_SINCE";
	public final static String UNIT_PATH = "INFO_UNIT_PATH";
	public final static String THIS_UNIT_NAME = "INFO_THIS_UNIT_NAME";
	public final static String MY_JP_PATH = "INFO_MY_JP_PATH";
	public final static String PARENT_JP_PATH = "INFO_PARENT_JP_PATH";
	public final static String CONNECTION = "INFO_CONNECTION";
	public final static String PROXY_COUNT = "INFO_PROXY_COUNT";
	public final static String UNIT_LISTENER = "INFO_UNIT_LISTENER";
	public final static String METHOD = "INFO_METHOD";
	public final static String JS_FUNCTION = "INFO_JS_FUNCTION";
	public final static String CHILD_UNIT = "CHILD_UNIT";
	public final static String JP_SYSTEM = "JP_SYSTEM";
	public final static String JP_NODE_ID = "NODE_ID";

	// 情報を並べる際に先に出すキーの順序
	public final String[] defaultKeys = { NAME, VERSION, CREATOR, SINCE,
			UNIT_PATH, THIS_UNIT_NAME, MY_JP_PATH, PARENT_JP_PATH, JP_SYSTEM,
			JP_NODE_ID, CONNECTION, PROXY_COUNT, CHILD_UNIT,
			UNIT_LISTENER, METHOD, JS_FUNCTION };

	/**
	 * Escape words for the two delimiters. A value that already contains either word comes back
	 * from parsing with the delimiter in its place.
	 */
	public final String COMMA_TOKEN = "JpWordCanma";
	public final String COMMA = ",";
	public final String SEPARATOR_TOKEN = "JpWordSeparator";
	public final String SEPARATOR = ":";

	/**
	 * An empty string means the instance is not for a proxy; getInformation compares against "" to
	 * decide whether to rewrite method paths.
	 */
	private String strProxyPath = "";// Proxyunitのときにセットされます。

	public String getTreePath() {
		return strTreePath;
	}

	public void setTreePath(String strTmp) {
		strTreePath = strTmp;
	}

	/**
	 * Stays null when the instance is built from a string, unless setTreePath is called.
	 */
	private String strTreePath = null;

	public String getProxyPath() {
		return strProxyPath;
	}

	public void setProxyPath(String strTmp) {
		strProxyPath = strTmp;
	}

	public UnitInformation(UnitBaseImpl UbcTemp) {
		// ユニット名取得
		UnitDetailBean Udb = JpDetailBean.getUnitDetail(UbcTemp);

		// For a MyJpPath of "a.b" this gives "jp.a.b". It is set before initInformation because
		// the UNIT_PATH entry and every method value are built from it.
		strTreePath = "jp." + Udb.getString("MyJpPath");
		initInformation(UbcTemp);
	}

	public UnitInformation(UnitBaseImpl UbcTemp, String strProxyPathTemp) {

		// ユニット名取得
		UnitDetailBean Udb = JpDetailBean.getUnitDetail(UbcTemp);

		strTreePath = "jp." + Udb.getString("MyJpPath");

		strProxyPath = strProxyPathTemp;
		initInformation(UbcTemp);
	}

	/**
	 * 文字列化された情報から生成する。
	 *
	 * @param blnProxy
	 *            Proxyからの取得の場合 true
	 */
	public UnitInformation(String strInformation, boolean blnProxy) {
		initInformation(strInformation, blnProxy);
	}

	/**
	 * infoDatatype を指定して先頭の値を取得する。 該当が無い場合は空文字。
	 */
	public String getInfoFirstValue(String strType) {
		UnitInfoData infoData = hashInfoData.get(strType);
		// Returns "" rather than null for a missing or empty type, unlike UnitInfoData.get().
		if (infoData != null && infoData.size() > 0) {
			return infoData.getDataList().get(0);
		}
		return "";
	}

	/**
	 * unit情報ログを読み込む、もしくはproxyunitから情報を得る時は、ここ。
	 *
	 * @param blnProxy
	 *            Proxyからの取得の場合
	 */
	private void initInformation(String strInformation, boolean blnProxy) {
		// Values were escaped when written, so every remaining comma separates entries. An empty
		// input yields one empty element, which fails the length check below and adds nothing.
		String[] strInfos = strInformation.split(COMMA);

		HashMap<String, UnitInfoData> tmpMap = new HashMap<String, UnitInfoData>();

		for (int intCount = 0; intCount < strInfos.length; intCount++) {
			String strInfo = strInfos[intCount];

			// ":"で分割
			String[] strInfoRow = strInfo.split(SEPARATOR);

			// Entries without a colon are skipped, and only the piece after the first colon is
			// kept as the value.
			if (strInfoRow.length >= 2) {
				String strDataType = strInfoRow[0];

				// 取得した情報を加える。
				if (blnProxy == false) {
					UnitInfoData infoData;
					if (tmpMap.get(strDataType) == null) {
						infoData = new UnitInfoData(strDataType);
						infoData.setTitle(getTitle(strDataType));

					} else {
						infoData = tmpMap.get(strDataType);
					}
					infoData.add(getBefore(strInfoRow[1]));

					tmpMap.put(strDataType, infoData);
				} else {
				  if (!PROXY_COUNT.equals(strDataType)) {

						UnitInfoData infoData;

						if (tmpMap.get(strDataType) == null) {
							infoData = new UnitInfoData(strDataType);
							infoData.setTitle(getTitle(strDataType));

						} else {
							infoData = tmpMap.get(strDataType);
						}

						infoData.add(getBefore(strInfoRow[1]));

						tmpMap.put(strDataType, infoData);
					}
				}
			}
		}

		// Each parsed entry replaces any existing entry of the same type.
		Set<String> set = tmpMap.keySet();
		for (Iterator<String> iterator = set.iterator(); iterator.hasNext();) {
			String strobject = iterator.next();
			setUnitInfoData(tmpMap.get(strobject));
		}
	}

	/**
	 * すべての情報を文字列で返す
	 */
	public String getInformation() {
		String strInformation = "";
		boolean first = true;
		// Each value becomes its own pair, so a type with three values appears three times, in the
		// order getInfoData gives. For example, a NAME value "a:b" is written as
		// "INFO_NAME:aJpWordSeparatorb".
		for (UnitInfoData info : getInfoData()) {
			String strType = info.getInfoType();
			for (String strValue : info.getDataList()) {
				if (first == false) {
					strInformation = strInformation
							+ COMMA;
				}
				// Only METHOD values are rewritten, and only when a proxy path is set. The rewrite
				// runs on the already escaped value.
				if (UnitInformation.METHOD.equals(strType)
						&& !"".equals(strProxyPath)) {

					strInformation = strInformation + strType
							+ SEPARATOR
							+ getAfter(strValue).replaceAll(strTreePath, strProxyPath);
				} else {
					strInformation = strInformation + strType
							+ SEPARATOR
							+ getAfter(strValue);
				}
				first = false;
			}
		}
		return strInformation;
	}

	/**
	 * 区切り文字を置換用の文字列に変換する。
	 */
	private String getAfter(String strWord) {
		// Neither token contains a comma or a colon, so the two replacements do not interfere with
		// each other here or in getBefore.
		strWord = strWord.replaceAll(COMMA, COMMA_TOKEN);
		strWord = strWord.replaceAll(SEPARATOR, SEPARATOR_TOKEN);

		return strWord;
	}

	/**
	 * 置換用の文字列を区切り文字に戻す。
	 */
	private String getBefore(String strWord) {
		strWord = strWord.replaceAll(COMMA_TOKEN, COMMA);
		strWord = strWord.replaceAll(SEPARATOR_TOKEN, SEPARATOR);

		return strWord;
	}

	/**
	 * タイトルを返す。
	 */
	public String getTitle(String strType) {
		// Maps a type key to its display label; any key not listed is returned unchanged as its
		// own title.
		if (strType.equals(NAME)) {
			return "Unit名";
		} else if (strType.equals(VERSION)) {
			return "バージョン";
		} else if (strType.equals(CREATOR)) {
			return "Creator";
		} else if (strType.equals(SINCE)) {
			return "Since";
		} else if (strType.equals(UNIT_PATH)) {
			return "Unitパス";
		} else if (strType.equals(THIS_UNIT_NAME)) {
			return "ThisUnitName";
		} else if (strType.equals(MY_JP_PATH)) {
			return "MyJpPath";
		} else if (strType.equals(PARENT_JP_PATH)) {
			return "ParentJpPath";
		} else if (strType.equals(CONNECTION)) {
			return "コネクション";
		} else if (strType.equals(UNIT_LISTENER)) {
			return "処理付き変数";
		} else if (strType.equals(METHOD)) {
			return "公開メソッド";
		} else if (strType.equals(JS_FUNCTION)) {
			return "公開ファンクション";
		} else if (strType.equals(CHILD_UNIT)) {
			return "下層ユニット";
		} else if (strType.equals(PROXY_COUNT)) {
			return "ProxyUnit数";
		} else if (strType.equals(JP_SYSTEM)) {
			return "JpSystem Core";
		} else if (strType.equals(JP_NODE_ID)) {
			return "ノードID";
		} else {
			return strType;
		}
	}

	/**
	 * ユニット情報を初期化する。
	 */
	private void initInformation(UnitBaseImpl unit) {
		// A null unit leaves the map empty.
		if (unit == null) {
			return ;
		}

		// ユニットの情報を取得
		UnitDetailBean Udb = JpDetailBean.getUnitDetail(unit);

		String strName = null;
		// Name, version, creator, since and proxy count are added only when present. The path,
		// unit name and JP path entries below are always stored, even if their values are null.
		if (Udb.getString("UnitName") != null) {
			strName = Udb.getString("UnitName");
			setUnitInfoData(NAME, strName);// 名前
		}

		String strVersion = null;
		if (Udb.getString("version") != null) {
			strVersion = Udb.getString("version");
			setUnitInfoData(VERSION, strVersion);// バージョン
		}

		if (Udb.getString("creator") != null) {
			String strCreator = Udb.getString("creator");
			setUnitInfoData(CREATOR, strCreator);// 作成者
		}

		if (Udb.getString("since") != null) {
			String strSince = Udb.getString("since");
			setUnitInfoData(SINCE, strSince);// バージョンが登場した期間
		}

		setUnitInfoData(UNIT_PATH, strTreePath);// Unitパス
		setUnitInfoData(THIS_UNIT_NAME, JpDetailBean.getUnitName(unit));// ユニット名
		setUnitInfoData(MY_JP_PATH, Udb.getString("MyJpPath"));// JP形式
		setUnitInfoData(PARENT_JP_PATH, Udb.getString("ParentJpPath"));// CallパスJP形式

		// Proxyの数があれば追加
		if (Udb.getString("ProxyCount") != null) {
			setUnitInfoData(PROXY_COUNT, Udb.getString("ProxyCount"));
		}

		UnitInfoData infoNodeId = new UnitInfoData(JP_NODE_ID);
		infoNodeId.add(JpDetailBean.getInstance().getNodeId());
		infoNodeId.setTitle("ノードID");
		setUnitInfoData(infoNodeId);

		// Runs last and in this order. The child step may remove an existing CHILD_UNIT entry and
		// then add nothing if the unit has no children.
		addUnitListenerInformation(Udb);
		addUnitMethodInformation(unit);
		addChildUnitInformation(unit);

	}

	/**
	 * コネクションを追加します
	 */
	public void addConnectionInformation() {
		// Rebuilt from the current jplink contents, so it must be called again after that list
		// changes. The entry is stored even when it holds no values.
		remove(CONNECTION);
		UnitInfoData infoData = new UnitInfoData(CONNECTION);
		infoData.setTitle(getTitle(CONNECTION));
		for (int i = 0; i < jplink.size(); i++) {
			infoData.add(jplink.get(i));
		}
		setUnitInfoData(infoData);
	}

	public void addUnitListenerInformation(UnitDetailBean Udb) {
		UnitInfoData infoData = new UnitInfoData(UNIT_LISTENER);// 処理付き変数
		infoData.setTitle(getTitle(UNIT_LISTENER));
		for (int i = 0; i < Udb.getUnitListenerSize(); i++) {

			// フィールドの型を入れる
			String strUnitListener = (String) Udb.getUnitListener(i);
			infoData.add(strUnitListener);
		}
		setUnitInfoData(infoData);
	}

	/**
	 * 外部から参照可能なメソッドを取得
	 */
	private void addUnitMethodInformation(UnitBaseImpl unit) {
		UnitInfoData infoData = new UnitInfoData(METHOD);
		infoData.setTitle(getTitle(METHOD));

		Class clsUnit = unit.getClass();

		// ユニットメソッドリストの表示
		List<String> UnitMethod = getMethod(clsUnit);

		Iterator<String> it = UnitMethod.iterator();
		while (it.hasNext()) {
			String strMethod = it.next();
			String strSet;
			// These are substring tests on the whole signature, so a method is excluded if
			// "doAction", "UnitBaseCtrl" or "UnitInterfaceListener" appears anywhere in it: in its
			// name, its parameters or its declaring type.
			if ((strMethod.indexOf("public") >= 0)
					&& (strMethod.indexOf("java.lang.Object.") < 0)
					&& (strMethod.indexOf("doAction") < 0)
					&& (strMethod.indexOf("UnitBaseCtrl") < 0)
					&& (strMethod.indexOf("UnitInterfaceListener") < 0)) {
				// 外部から参照可能なメソッドのみ
				// "public" より前の文字をカット
				strSet = strMethod.substring(strMethod.indexOf("public"),
						strMethod.length());
				// "(" の位置
				int intKakko = strSet.indexOf("(");
				// "(" の直前の "." より前をカットする
				int intPeriod = strSet.lastIndexOf(".", intKakko);
				// With no "." before "(", lastIndexOf returns -1 and the text is kept from
				// "public" onward.
				if (intPeriod > 0) {
					strSet = strSet.substring(intPeriod, strSet.length());
				}
				strSet = strSet.replaceAll("java.lang.", "");
				String method = this.strTreePath + strSet+";";

				infoData.add(method);
			}
		}
		setUnitInfoData(infoData);
	}

	public void addChildUnitInformation(UnitBaseImpl unit) {


		// For a ProxyUnit, an existing CHILD_UNIT entry survives when the lookup finds no
		// children. Any other unit loses the entry first, so a unit with no children ends up
		// without one.
		if (!(unit instanceof ProxyUnit)) {
			remove(CHILD_UNIT);
		}

		// 該当ユニットの情報を検索
		JpDetailBean jdb = JpDetailBean.getInstance(unit);
		if (jdb.size() == 0) {
			return;
		}
		// 追加
		UnitInfoData infoData = new UnitInfoData(CHILD_UNIT);
		infoData.setTitle(getTitle(CHILD_UNIT));

		// All child names are joined into a single value, for example [a, b] becomes "a,b".
		// getInformation escapes that comma, so the value survives a round trip as one entry.
		String childLst = "";
		boolean first = true;
		// その配下ユニットの名前を検索する

		if (jdb != null) {
			Iterator<String> ifList = jdb.getJpUnitNameList().iterator();
			String unitName;
			for (; ifList.hasNext();) {
				unitName = ifList.next();
				if (first == false) {
					childLst = childLst + ",";
				}
				childLst = childLst + unitName;
				first = false;
			}
			infoData.add(childLst);
		}
		setUnitInfoData(infoData);
	}

	/**
	 * ユニットが持つメソッドをリスト化する
	 */
	private List<String> getMethod(Class cls) {

		// メソッドリスト
		List<String> UnitMethod = new ArrayList<String>();
		// Any exception from getMethods is swallowed, and the list returned is empty or partial.
		try {

			// ユニットのメソッドを取得する
			Method[] methods = cls.getMethods();

			for (int i = 0; i < methods.length; i++) {

				// メソッド情報をStringに追加する
				UnitMethod.add(methods[i].toString());
			}
			return UnitMethod;
		} catch (Exception e) {
		}

		return UnitMethod;
	}


	public void setUnitInfoData(String strType,String strValue) {
		// Replaces any entry of this type with one holding only strValue and its standard title.
		UnitInfoData info = new UnitInfoData(strType);

		info.add(strValue);
		info.setTitle(getTitle(strType));

		setUnitInfoData(info);
	}

	public void setUnitInfoData(UnitInfoData info) {
		hashInfoData.put(info.getInfoType(), info);
	}

	public UnitInfoData getUnitInfoData(String dataset) {
		return hashInfoData.get(dataset);
	}

	public void remove(String dataset) {
		hashInfoData.remove(dataset);
	}

	public int size() {
		return hashInfoData.size();
	}

	public LinkedList<UnitInfoData> getInfoData() {

		// The list is new, but its elements are the same UnitInfoData objects held in the map, so
		// changing them changes this instance.
		LinkedList<UnitInfoData> ret = new LinkedList<UnitInfoData>();

		// とりあえず、先に並べるべきキーを。
		HashMap<String, UnitInfoData> tmpHashInfoData = (HashMap<String, UnitInfoData>) hashInfoData
				.clone();

		// Types in defaultKeys come first, in that fixed order. The rest follow in HashMap
		// iteration order, which is unspecified. The clone only tracks which keys remain;
		// hashInfoData itself is not changed.
		for (String key : defaultKeys) {
			if (hashInfoData.get(key) != null) {
				ret.add(hashInfoData.get(key));
			}
			tmpHashInfoData.remove(key);
		}

		if (tmpHashInfoData.size() > 0) {

			Set<String> set = tmpHashInfoData.keySet();
			for (Iterator<String> iterator = set.iterator(); iterator.hasNext();) {
				String strobject = iterator.next();
				ret.add(tmpHashInfoData.get(strobject));
			}

		}

		return ret;
	}
}
