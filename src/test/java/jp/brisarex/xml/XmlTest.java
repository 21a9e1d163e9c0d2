/*
 * Tests the cursor model of Xml, where cn moves focus to a colon-separated path and next and prev
 * step between siblings. It also tests child removal and loading missing files. The last test
 * drives XmlUnit by command: it saves one document, loads it back under a second name, and checks
 * that each query also leaves its result in unit data. The key for that result is made of the
 * query name and the document name.
 */
package jp.brisarex.xml;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import jp.brisarex.JpDetailBean;
import jp.brisarex.common;

public class XmlTest {

	/** root の下に item を3つ持つドキュメント */
	private Xml items() {
		Xml xml = new Xml();
		xml.newXml("root");
		for (int i = 0; i < 3; i++) {
			// Each added item carries a No attribute, and the third item's No is 2.
			xml.addNode("item");
		}
		return xml;
	}

	@Test
	public void cnToMissingNodeKeepsFocus() {
		Xml xml = items();
		xml.cn("root:item");
		// A path with no matching node, or one with a different root, leaves focus where it was.
		xml.cn("root:nothing");
		assertEquals("root:item", xml.path());
		xml.cn("other:item");
		assertEquals("root:item", xml.path());
	}

	@Test
	public void nextAndPrevStopAtEnds() {
		Xml xml = items();
		xml.cn("root:item");
		// prev at the first item stays at 0, and three calls to next from 0 stop at the last item,
		// 2.
		xml.prev();
		assertEquals(0, xml.pos());
		xml.next();
		xml.next();
		xml.next();
		assertEquals(2, xml.pos());
		assertEquals("2", xml.attr("No"));
	}

	@Test
	public void removeChildNodeByNo() {
		Xml xml = items();
		// Removes the item whose No is 1; No 9 matches nothing and changes nothing.
		xml.removeChildNode("item", 1);
		xml.removeChildNode("item", 9);
		assertEquals(2, xml.getChildNodeSize("item"));
		xml.cn("root:item");
		xml.next();
		// No values are not renumbered, so the second remaining item still reads 2.
		assertEquals("2", xml.attr("No"));
	}

	@Test
	public void loadMissingFile() {
		// An absolute missing path and a missing classpath resource both give false.
		assertFalse(new Xml().load(new File("no/such/file.xml").getAbsolutePath()));
		assertFalse(new Xml().load("no/such/resource.xml"));
	}

	private static Object run(String command) {
		return JpDetailBean.JpCommandRunning(command);
	}

	@Test
	public void xmlUnitSavesLoadsAndReportsState() {
		common.getInstance();
		run("jp.brisarex.setUnit('xml','jp.brisarex.xml.XmlUnit','jp.common');");
		String file = new File("target/xmlunit.xml").getAbsolutePath();
		run("jp.brisarex.xml.newXml('shop');");
		run("jp.brisarex.xml.newNode('item');");
		run("jp.brisarex.xml.newNode('item');");
		run("jp.brisarex.xml.cn('shop:item');");
		run("jp.brisarex.xml.setText('apple');");
		run("jp.brisarex.xml.setAttribute('price','120');");
		run("jp.brisarex.xml.save('" + file + "');");
		// The saved file is read back as a second document named copy, which chengeXml then makes
		// current.
		run("jp.brisarex.xml.load('" + file + "','copy');");
		run("jp.brisarex.xml.chengeXml('copy');");
		run("jp.brisarex.xml.cn('shop:item');");
		run("jp.brisarex.xml.setNext();");
		// One step from the first item gives position 1, and setPrev returns to the item holding
		// apple.
		assertEquals(1, run("jp.brisarex.xml.getPosition();"));
		run("jp.brisarex.xml.setPrev();");
		assertEquals("apple", run("jp.brisarex.xml.getText();"));
		assertEquals(2, run("jp.brisarex.xml.size();"));
		assertEquals("120", run("jp.brisarex.xml.getAttribute('price');"));
		run("jp.brisarex.xml.cn('shop');");
		assertEquals(2, run("jp.brisarex.xml.getChildNodeSize('item');"));
		run("jp.brisarex.xml.getChild();");
		// Each query's result is also stored under its name plus _copy: Text and Size as
		// path:value, Attribute and ChildNodeSize with &name after the path, and Child as the
		// child path.
		assertEquals("shop:item:apple", run("jp.brisarex.xml.getString('Text_copy');"));
		assertEquals("shop:item:2", run("jp.brisarex.xml.getString('Size_copy');"));
		assertEquals("shop:item&price:120", run("jp.brisarex.xml.getString('Attribute_copy');"));
		assertEquals("shop&item:2", run("jp.brisarex.xml.getString('ChildNodeSize_copy');"));
		assertEquals("shop:item", run("jp.brisarex.xml.getString('Child_copy');"));
		// After getChild, path() still returns shop, and the stored Path value starts with a
		// colon.
		assertEquals("shop", run("jp.brisarex.xml.path();"));
		assertEquals(":shop", run("jp.brisarex.xml.getString('Path_copy');"));
	}
}
