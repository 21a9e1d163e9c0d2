package jp.brisarex.xml;

import java.util.HashMap;
import java.util.LinkedList;

import jp.brisarex.LogPrint;
import jp.brisarex.UnitBaseCtrl;
import jp.brisarex.UnitDetailBean;

import org.w3c.dom.DOMException;

/**
 * XMLユニット
 * 
 */
public class XmlUnit extends UnitBaseCtrl {
	private static final long serialVersionUID = 4092504658917843511L;

	private Xml xml = null;
	HashMap<String, Xml> mapXml = new HashMap<String, Xml>();

	private static UnitDetailBean myUdb;

	/** 使用しているXMLの設定名 */
	private String SetName = "";

	/**
	 * コンストラクタ
	 */
	public XmlUnit() {
		// 自クラスのユニット情報
		myUdb = this.getUnitDetail();

		// ユニット管理用の名前
		myUdb.setString("UnitName", "XML汎用");

		// バージョン情報(ログ出力時に使用)
		myUdb.setString("version", "1.1.1");

		// 早期システムの通知リスナー設定
		myUdb.addUnitListener("Text");
		myUdb.addUnitListener("Size");
		myUdb.addUnitListener("Path");
		myUdb.addUnitListener("Attribute");
		myUdb.addUnitListener("Child");
		myUdb.addUnitListener("ChildNodeSize");

		// ユニット情報(デーモン化)
		myUdb.setDaemon(true);

		// xml初期設定
		this.chengeXml();
	}

	/**
	 * デフォルトのxmlに切り替えを行います。
	 */
	public void chengeXml() {
		chengeXml("");
	}

	/**
	 * 現在のxmlをSet系名称にて切り替えます。
	 * 
	 * @param strSetName
	 *            set系名称
	 */
	public void chengeXml(String strSetName) {
		// デフォルトセットの初期設定
		myUdb = this.getUnitDetail();
		// セーブ用xmlの確認
		if (mapXml.get(strSetName) != null) {
			if (myUdb.get("xml_" + strSetName) instanceof Xml) {
				xml = (Xml) myUdb.get("xml_" + strSetName);
			}
		} else {
			xml = new Xml();
			myUdb.set("xml_" + strSetName, xml);
		}
		mapXml.put(strSetName, xml);
		SetName = strSetName;
	}

	/**
	 * strRootを設定したXMLドキュメントを生成します。<br>
	 * strRootにてxmlを識別することができるようになります。
	 * 
	 * @param strRoot　rootノード<br>
	 * @return　生成したXMLインスタンスを戻します。
	 */
	public Xml newXml(String strRoot) {
		myUdb = this.getUnitDetail();
		xml = new Xml();
		xml.newXml(strRoot);
		myUdb.set("xml_" + strRoot, xml);
		mapXml.put(strRoot, xml);
		return xml;
	}

	/**
	 * XMLファイルを読み込みます。<br>
	 * load実行時に内容のReSetも行います。<br>
	 * この際にフォーカスもRoot領域に移動します。<br>
	 * また、既にぱすがある場合は上書きをします。
	 * 
	 * @param strLoadName
	 *            読み込むXMLファイル(フルパス又はクラスパス)
	 */
	public void load(String strLoadName) throws Exception {
		load(strLoadName, SetName);
	}

	/**
	 * 新しいセットとして新規追加します。
	 * 
	 * @param strLoadName
	 *            読み込むXMLファイル(load同様)
	 * @param strRoot
	 *            押し設定で付ける名称
	 * @throws Exception
	 */
	public void load(String strLoadName, String strRoot) throws Exception {
		Xml newXml = new Xml();
		// デフォルトセットの初期設定
		myUdb = this.getUnitDetail();
		boolean blnRet = newXml.load(strLoadName);
		if (blnRet) {
			myUdb.set("xml_" + strRoot, newXml);
			mapXml.put(strRoot, newXml);
			xml = newXml;
		}
	}

	/**
	 * XML内の指定ノードにフォーカスを移動します。<br>
	 * strnodeNameはRoot:child1:child2形式で指定します<br>
	 * （フォーカスは最終端しか設定されません。）<br>
	 * また、Ndituibasたて指定する場合は末端ノード名にNo="nodesize-1"の属性値を<br>
	 * 付与します。<br>
	 * 例えば、root:child1:child2 child2の項目数が2個の場合は2つの子ノードは<br>
	 * 
	 * <pre>
	 * &lt;child2 No=&quot;0&quot;&gt;...&lt;child2&gt;
	 * &lt;child2 No=&quot;1&quot;&gt;...&lt;child2&gt;
	 * </pre>
	 * 
	 * となります。<br>
	 * 
	 * @param strnodeName
	 *            指定ノード
	 */
	public void cn(String strnodeName) {
		this.xml.cn(strnodeName);
	}

	/**
	 * フォーカスが当たっているノードの内容を取得します
	 * 
	 * @return指定ノードにて挟まれる内容
	 */
	public String getText() {
		String strText = xml.text();
		// 内部状態の届出
		if (this.getUnitDetail().getString("MyJpPath") != null) {
			// 設定名称 Text_ + SetName
			JpCommandRunning("jp."
					+ this.getUnitDetail().getString("MyJpPath")
					+ ".setString('Text_" + SetName + "','" + mypath() + ":"
					+ strText + "');");
		}
		return strText;
	}

	/**
	 * フォーカスがあたっているノードの内容を取得します。
	 * 
	 * @param TagName
	 *            対象のタグ名
	 * @return タグに囲まれた値(テキスト)
	 */
	public String getText(String TagName) {
		String strText = xml.tag(TagName);
		// 内部状態の届出
		if (this.getUnitDetail().getString("MyJpPath") != null) {
			// 設定名称 Text_ + SetName
			JpCommandRunning("jp."
					+ this.getUnitDetail().getString("MyJpPath")
					+ ".setString('Text_" + SetName + "','" + TagName + ":"
					+ strText + "');");
		}
		return strText;
	}

	/**
	 * 次の項目に移動します
	 */
	public void setNext() {
		this.xml.next();
	}

	/**
	 * 現在のフォーカスノードの1つ前のノードに移動します。
	 */
	public void setPrev() {
		this.xml.prev();
	}

	/**
	 * 現在のフォーカスノードの子の名前一覧を取得します。
	 * 
	 * @return List
	 */
	public LinkedList getChild() {
		LinkedList lstChild = xml.nodelist();
		// JP内部への更新
		for (int i = 0; i < lstChild.size(); i++) {
			// 内部状態の届出
			if (this.getUnitDetail().getString("MyJpPath") != null) {
				// 設定名称 Child_ + SetName
				JpCommandRunning("jp."
						+ this.getUnitDetail().getString("MyJpPath")
						+ ".setString('Child_" + SetName + "','" + mypath()
						+ ":" + lstChild.get(i) + "');");
			}
		}
		return lstChild;
	}

	/**
	 * 現在フォーカスとなっているノードの数を取得します。
	 * 
	 * @return int
	 */
	public int size() {
		int intSize = xml.size();
		// 内部状態の届出
		if (this.getUnitDetail().getString("MyJpPath") != null) {
			// 設定名称 Size_ + SetName
			JpCommandRunning("jp."
					+ this.getUnitDetail().getString("MyJpPath")
					+ ".setString('Size_" + SetName + "','" + mypath() + ":"
					+ intSize + "');");
		}
		return intSize;
	}

	/**
	 * フォーカスノードの現在のパスを取得します。
	 * 
	 * @return String
	 */
	private String mypath() {
		return xml.path();
	}

	/**
	 * フォーカスノードの現在のパスを取得します。
	 * 
	 * @return フルパス
	 */
	public String path() {
		String strPath = xml.path();
		// 内部状態の届出
		if (this.getUnitDetail().getString("MyJpPath") != null) {
			// 設定名称 Path_ + SetName
			JpCommandRunning("jp."
					+ this.getUnitDetail().getString("MyJpPath")
					+ ".setString('Path_" + SetName + "',':" + strPath + "');");
		}
		return strPath;
	}

	/**
	 * 現在のドキュメントを指定ファイルにセーブします。<br>
	 * セーブ後はrootに移動します。
	 * 
	 * @param strFilename
	 *            ファイル名(絶対パス)
	 */
	public void save(String strFilename) {
		xml.save(strFilename);
	}

	/**
	 * ノードを新規追加します。<br>
	 * 直下の子ノードの新規追加を行います。
	 * 
	 * @param strNodeName
	 *            追加するノード名
	 */
	public void newNode(String strNodeName) {
		this.xml.addNode(strNodeName);
	}

	/**
	 * 現在のノード下の指定ノードを削除します。
	 * 
	 * @param strNode
	 *            削除するノード名
	 * @throws DOMException
	 */
	public void removeChildNode(String strNode) throws DOMException {
		this.xml.removeChildNode(strNode);
		LogPrint.setLogPrint("項目" + strNode + "を一列削除しました。", "D");

	}

	/**
	 * 現在のノード下の指定ノードを削除します。
	 * 
	 * @param strNode
	 *            削除するノード名
	 * @throws DOMException
	 */
	public void removeChildNode(String strNode, int intCount)
			throws DOMException {
		this.xml.removeChildNode(strNode, intCount);
		LogPrint.setLogPrint("項目" + strNode + "(" + intCount + ")を一列削除しました。",
				"D");
	}

	/**
	 * 現在のノード下の指定ノードの個数を返します。
	 * 
	 * @param strNode
	 *            対象のノード名
	 * @return 指定ノードの個数
	 */
	public int getChildNodeSize(String strNode) {
		int intSize = xml.getChildNodeSize(strNode);
		// 内部状態の届出
		if (this.getUnitDetail().getString("MyJpPath") != null) {
			// 設定名称 ChildNodeSize_ + SetName
			JpCommandRunning("jp."
					+ this.getUnitDetail().getString("MyJpPath")
					+ ".setString('ChildNodeSize_" + SetName + "','"
					+ mypath() + "&" + strNode + ":" + intSize + "');");
		}
		return intSize;
	}

	/**
	 * フォーカスノードの属性を設定します。<br>
	 * 指定した属性がない場合は新規追加、すでに指定した属性がある場合は上書きをします。
	 * 
	 * @param strAttributeName
	 *            属性名
	 * @param strAttributeValue
	 *            属性値
	 */
	public void setAttribute(String strAttributeName, String strAttributeValue) {
		this.xml.attr(strAttributeName, strAttributeValue);
	}

	/**
	 * 指定ノードの属性取得を行います。
	 * 
	 * @param strAttributeName
	 *            指定ノード。
	 * @return 属性値
	 */
	public String getAttribute(String strAttributeName) {
		String strAttribute = xml.attr(strAttributeName);
		// 内部状態の届出
		if (this.getUnitDetail().getString("MyJpPath") != null) {
			// 設定名称 Attribute_ + SetName
			JpCommandRunning("jp."
					+ this.getUnitDetail().getString("MyJpPath")
					+ ".setString('Attribute_" + SetName + "','" + mypath()
					+ "&" + strAttributeName + ":" + strAttribute + "');");
		}
		return strAttribute;
	}

	/**
	 * フォーカスノードの内容を変更します。
	 * 
	 * @param strText
	 *            変更するテキスト内容
	 */
	public void setText(String strText) {
		this.xml.text(strText);
	}

	/**
	 * フォーカスノードの属性を削除します。
	 * 
	 * @param strAttributeName
	 *            属性名
	 */
	public void removeAttribute(String strAttributeName) {
		this.xml.removeAttr(strAttributeName);

	}

	/**
	 * フォーカスノードが自身の親からどの位置にあるかを返します。
	 * 
	 * @return 現在の位置
	 */
	public int getPosition() {
		return xml.pos();
	}

	/**
	 * ユニット実行を行います。
	 */
	@Override
	public void doAction() {

	}

	/**
	 * ユニット間のイベント接続を行います。
	 */
	@Override
	public void UnitInterfaceListener(String strCngDataKey) {

	}

}
