/*
 * Holds one DOM document and a focus element that most operations read or change. The document
 * comes from newXml or load, both of which put the focus on the root, and the other methods need a
 * document first. Navigation uses colon paths matched by tag name from the root, or moves by
 * position among same-named siblings. Children are found by scanning direct child elements only,
 * and errors in creating, loading and saving are logged instead of thrown.
 */
package jp.brisarex.xml;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.brisarex.LogPrint;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XMLドキュメントとフォーカスノードを保持します。<br>
 * ノードの位置は root:child1:child2 形式のパスで表します。
 * 
 */
public class Xml {

	/** XMLドキュメント */
	private Document docXml = null;

	/** フォーカスノード */
	private Element elmFocus = null;

	/**
	 * コンストラクタ<br>
	 * newXml又はloadを行うまでドキュメントはありません。
	 */
	public Xml() {
	}

	/**
	 * strRootをrootノードとしたドキュメントを生成します。<br>
	 * フォーカスはrootになります。
	 * 
	 * @param strRoot
	 *            rootノード名
	 */
	public void newXml(String strRoot) {
		try {
			docXml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.newDocument();
			// The root element is appended before getDocumentElement is read, since a new empty
			// document has none.
			docXml.appendChild(docXml.createElement(strRoot));
			elmFocus = docXml.getDocumentElement();
		} catch (Exception e) {
			// Failures such as an invalid root name are logged, not thrown.
			LogPrint.setLogPrint("XMLドキュメントの生成に失敗しました。" + e, "E");
		}
	}

	/**
	 * XMLファイルを読み込みます。(フルパス又はクラスパス)<br>
	 * フォーカスはrootになります。
	 * 
	 * @param strLoadName
	 *            読み込むXMLファイル
	 * @return 読み込めた場合true
	 */
	public boolean load(String strLoadName) {
		try {
			DocumentBuilder dbBuilder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			File fileXml = new File(strLoadName);
			// A real file path wins; otherwise the name is looked up as a class path resource.
			if (fileXml.isFile()) {
				docXml = dbBuilder.parse(fileXml);
			} else {
				try (InputStream isXml = Xml.class.getClassLoader()
						.getResourceAsStream(strLoadName)) {
					if (isXml == null) {
						LogPrint.setLogPrint("XMLファイル" + strLoadName
								+ "が見つかりません。", "E");
						// Returning here leaves the previous document and focus in place.
						return false;
					}
					docXml = dbBuilder.parse(isXml);
				}
			}
			// 整形用の空白だけのテキストを除く(セーブの度に空行が増えないように)
			NodeList nlAll = docXml.getElementsByTagName("*");
			for (int i = 0; i < nlAll.getLength(); i++) {
				for (Node ndChild = nlAll.item(i).getFirstChild(); ndChild != null;) {
					// The next sibling is read before a removal, because a removed node no longer
					// leads on to the rest of the children.
					Node ndNext = ndChild.getNextSibling();
					if (ndChild.getNodeType() == Node.TEXT_NODE
							&& ndChild.getNodeValue().isBlank()) {
						ndChild.getParentNode().removeChild(ndChild);
					}
					ndChild = ndNext;
				}
			}
			elmFocus = docXml.getDocumentElement();
			return true;
		} catch (Exception e) {
			LogPrint.setLogPrint("XMLファイル" + strLoadName + "の読み込みに失敗しました。"
					+ e, "E");
			// A parse error throws before docXml is assigned, so the previous document and focus
			// are kept.
			return false;
		}
	}

	/**
	 * ドキュメントを指定ファイルにセーブします。<br>
	 * セーブ後はrootに移動します。
	 * 
	 * @param strFilename
	 *            ファイル名
	 */
	public void save(String strFilename) {
		// Focus goes back to the root before writing, even if the write then fails.
		elmFocus = docXml.getDocumentElement();
		try {
			Transformer trXml = TransformerFactory.newInstance()
					.newTransformer();
			// Indenting adds whitespace text nodes to the file, which load strips again on the
			// next read.
			trXml.setOutputProperty(OutputKeys.INDENT, "yes");
			trXml.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			trXml.transform(new DOMSource(docXml), new StreamResult(new File(
					strFilename)));
		} catch (Exception e) {
			LogPrint.setLogPrint("XMLファイル" + strFilename + "のセーブに失敗しました。"
					+ e, "E");
		}
	}

	/**
	 * root:child1:child2形式で指定したノードにフォーカスを移動します。<br>
	 * 該当ノードがない場合はフォーカスを移動しません。
	 * 
	 * @param strNodeName
	 *            指定ノード
	 */
	public void cn(String strNodeName) {
		// Example: root:a:b with a root named root moves to the first a, then to its first b. The
		// first name must match the root tag, and any missing step leaves the focus unchanged
		// rather than moving partway.
		String[] aryName = strNodeName.split(":");
		Element elmNode = docXml.getDocumentElement();
		if (!elmNode.getTagName().equals(aryName[0])) {
			return;
		}
		for (int i = 1; i < aryName.length; i++) {
			LinkedList<Element> lstChild = children(elmNode, aryName[i]);
			if (lstChild.isEmpty()) {
				return;
			}
			elmNode = lstChild.getFirst();
		}
		elmFocus = elmNode;
	}

	/**
	 * フォーカスノードのパスを取得します。
	 * 
	 * @return root:child1:child2形式のパス
	 */
	public String path() {
		// Builds the path upward until the parent is the Document, which is not an Element, so the
		// root name comes first.
		String strPath = elmFocus.getTagName();
		for (Node ndParent = elmFocus.getParentNode(); ndParent instanceof Element; ndParent = ndParent
				.getParentNode()) {
			strPath = ndParent.getNodeName() + ":" + strPath;
		}
		return strPath;
	}

	/**
	 * フォーカスノードの内容を取得します。
	 * 
	 * @return テキスト内容
	 */
	public String text() {
		// getTextContent joins all descendant text, so for an element with children it returns
		// their text combined.
		return elmFocus.getTextContent();
	}

	/**
	 * フォーカスノードの内容を設定します。
	 * 
	 * @param strText
	 *            テキスト内容
	 */
	public void text(String strText) {
		// setTextContent replaces all children of the focus, child elements included.
		elmFocus.setTextContent(strText);
	}

	/**
	 * フォーカスノード直下の指定タグの内容を取得します。
	 * 
	 * @param strTagName
	 *            タグ名
	 * @return タグの内容(ない場合は"")
	 */
	public String tag(String strTagName) {
		LinkedList<Element> lstChild = children(elmFocus, strTagName);
		// Only the first matching direct child is read.
		return lstChild.isEmpty() ? "" : lstChild.getFirst().getTextContent();
	}

	/**
	 * 同名の次のノードに移動します。(最後のノードではそのまま)
	 */
	public void next() {
		// For the root, the parent is the Document, whose only element child is the root, so next
		// and prev never move from there.
		LinkedList<Element> lstNode = siblings();
		int intPos = lstNode.indexOf(elmFocus);
		// Example: with three same-named siblings, focus at index 1 moves to 2, and at index 2 it
		// stays.
		if (intPos < lstNode.size() - 1) {
			elmFocus = lstNode.get(intPos + 1);
		}
	}

	/**
	 * 同名の前のノードに移動します。(最初のノードではそのまま)
	 */
	public void prev() {
		LinkedList<Element> lstNode = siblings();
		int intPos = lstNode.indexOf(elmFocus);
		if (intPos > 0) {
			elmFocus = lstNode.get(intPos - 1);
		}
	}

	/**
	 * 親ノードが持つフォーカスノードと同名のノード数を取得します。
	 * 
	 * @return ノード数(rootは1)
	 */
	public int size() {
		// The root counts as 1, since the Document holds a single element.
		return siblings().size();
	}

	/**
	 * フォーカスノードが同名ノードの中で何番目かを取得します。
	 * 
	 * @return 位置(0から)
	 */
	public int pos() {
		return siblings().indexOf(elmFocus);
	}

	/**
	 * フォーカスノードの子ノード名の一覧を取得します。
	 * 
	 * @return 子ノード名
	 */
	public LinkedList<String> nodelist() {
		LinkedList<String> lstName = new LinkedList<String>();
		// A null name matches every element child, in document order and with repeats.
		for (Element elmChild : children(elmFocus, null)) {
			lstName.add(elmChild.getTagName());
		}
		return lstName;
	}

	/**
	 * フォーカスノード直下に子ノードを追加します。<br>
	 * 属性Noに追加前の同名ノード数を設定します。フォーカスは移動しません。
	 * 
	 * @param strNodeName
	 *            追加するノード名
	 */
	public void addNode(String strNodeName) {
		Element elmNew = docXml.createElement(strNodeName);
		// No is the count of same-named children before appending, so successive adds give 0, 1,
		// 2. With Nos 0, 1, 2, removing 1 and adding again gives 2.
		elmNew.setAttribute("No", String.valueOf(getChildNodeSize(strNodeName)));
		elmFocus.appendChild(elmNew);
	}

	/**
	 * フォーカスノード直下の指定ノードの個数を取得します。
	 * 
	 * @param strNodeName
	 *            ノード名
	 * @return 個数
	 */
	public int getChildNodeSize(String strNodeName) {
		return children(elmFocus, strNodeName).size();
	}

	/**
	 * フォーカスノード直下の指定ノードのうち最初のものを削除します。
	 * 
	 * @param strNodeName
	 *            ノード名
	 * @throws DOMException
	 */
	public void removeChildNode(String strNodeName) throws DOMException {
		LinkedList<Element> lstChild = children(elmFocus, strNodeName);
		if (!lstChild.isEmpty()) {
			// Removes only the first match in document order.
			elmFocus.removeChild(lstChild.getFirst());
		}
	}

	/**
	 * フォーカスノード直下の指定ノードのうち属性NoがintNoのものを削除します。
	 * 
	 * @param strNodeName
	 *            ノード名
	 * @param intNo
	 *            属性No
	 * @throws DOMException
	 */
	public void removeChildNode(String strNodeName, int intNo)
			throws DOMException {
		for (Element elmChild : children(elmFocus, strNodeName)) {
			// Compares the No attribute as text, so a No written as 01 does not match 1; only the
			// first match is removed.
			if (elmChild.getAttribute("No").equals(String.valueOf(intNo))) {
				elmFocus.removeChild(elmChild);
				return;
			}
		}
	}

	/**
	 * フォーカスノードの属性を設定します。
	 * 
	 * @param strName
	 *            属性名
	 * @param strValue
	 *            属性値
	 */
	public void attr(String strName, String strValue) {
		elmFocus.setAttribute(strName, strValue);
	}

	/**
	 * フォーカスノードの属性を取得します。
	 * 
	 * @param strName
	 *            属性名
	 * @return 属性値(ない場合は"")
	 */
	public String attr(String strName) {
		// getAttribute returns an empty string when the attribute is missing.
		return elmFocus.getAttribute(strName);
	}

	/**
	 * フォーカスノードの属性を削除します。
	 * 
	 * @param strName
	 *            属性名
	 */
	public void removeAttr(String strName) {
		elmFocus.removeAttribute(strName);
	}

	/**
	 * フォーカスノードと同名の兄弟ノード(自身を含む)を取得します。
	 */
	private LinkedList<Element> siblings() {
		// When the focus is the root, the parent searched is the Document.
		return children(elmFocus.getParentNode(), elmFocus.getTagName());
	}

	/**
	 * 指定ノード直下の子要素を取得します。
	 * 
	 * @param ndParent
	 *            親ノード
	 * @param strName
	 *            要素名(nullの場合は全て)
	 */
	private LinkedList<Element> children(Node ndParent, String strName) {
		LinkedList<Element> lstChild = new LinkedList<Element>();
		for (Node ndChild = ndParent.getFirstChild(); ndChild != null; ndChild = ndChild
				.getNextSibling()) {
			// Only direct children are scanned; text, comments and deeper elements are skipped.
			if (ndChild instanceof Element
					&& (strName == null || ndChild.getNodeName().equals(strName))) {
				lstChild.add((Element) ndChild);
			}
		}
		return lstChild;
	}
}
