package jp.brisarex.xml;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class XmlTest {

	/** root の下に item を3つ持つドキュメント */
	private Xml items() {
		Xml xml = new Xml();
		xml.newXml("root");
		for (int i = 0; i < 3; i++) {
			xml.addNode("item");
		}
		return xml;
	}

	@Test
	public void cnToMissingNodeKeepsFocus() {
		Xml xml = items();
		xml.cn("root:item");
		xml.cn("root:nothing");
		assertEquals("root:item", xml.path());
		xml.cn("other:item");
		assertEquals("root:item", xml.path());
	}

	@Test
	public void nextAndPrevStopAtEnds() {
		Xml xml = items();
		xml.cn("root:item");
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
		xml.removeChildNode("item", 1);
		xml.removeChildNode("item", 9);
		assertEquals(2, xml.getChildNodeSize("item"));
		xml.cn("root:item");
		xml.next();
		assertEquals("2", xml.attr("No"));
	}

	@Test
	public void loadMissingFile() {
		assertFalse(new Xml().load(new File("no/such/file.xml").getAbsolutePath()));
		assertFalse(new Xml().load("no/such/resource.xml"));
	}
}
