/*
 * Compiles two unit classes and a plain class at test time, packs each into its own jar and lets
 * the JarSet setting on common load them. one.jar and two.jar share the group grp, and one.jar
 * names lib.jar in its Class-Path. A call to One.peer therefore shows whether classes in the same
 * group and on that path are visible. isLoadable is then checked with and without a unit path.
 */
package jp.brisarex.unitloader;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.Test;

import jp.brisarex.JpDetailBean;
import jp.brisarex.common;

public class UnitJarLoaderTest
{
	/**
	 * The class header and opening body shared by both unit sources; callers append their members
	 * and the closing brace.
	 */
	private static final String UNIT = " extends jp.brisarex.UnitBaseCtrl { public void doAction() {} public void UnitInterfaceListener(String k) {} ";

	/**
	 * attributes come in name and value pairs, so their count must be even; the jar holds only the
	 * entry g/cls.class.
	 */
	private static void jar(File jar, File classes, String cls, String... attributes) throws Exception
	{
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		for (int i = 0; i < attributes.length; i += 2) {
			mf.getMainAttributes().putValue(attributes[i], attributes[i + 1]);
		}
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf)) {
			out.putNextEntry(new JarEntry("g/" + cls + ".class"));
			out.write(Files.readAllBytes(new File(classes, "g/" + cls + ".class").toPath()));
		}
	}

	@Test
	public void loadsGroupJarsThatSeeEachOther() throws Exception
	{
		File dir = new File("target/jartest");
		File src = new File(dir, "src/g");
		File classes = new File(dir, "classes");
		File lib = new File(dir, "lib");
		src.mkdirs();
		classes.mkdirs();
		lib.mkdirs();
		Files.writeString(new File(src, "One.java").toPath(), "package g; public class One" + UNIT
				+ "public String peer() { return new Two().getClass().getName() + new Lib().getClass().getName(); } }");
		Files.writeString(new File(src, "Two.java").toPath(), "package g; public class Two" + UNIT + "}");
		Files.writeString(new File(src, "Lib.java").toPath(), "package g; public class Lib {}");
		// The system compiler is present only on a JDK, and a result of 0 means all three sources
		// compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
				"-cp", System.getProperty("java.class.path"), new File(src, "One.java").getPath(),
				new File(src, "Two.java").getPath(), new File(src, "Lib.java").getPath()));
		File libJar = new File(lib, "lib.jar");
		jar(libJar, classes, "Lib");
		jar(new File(dir, "one.jar"), classes, "One", "Jp-Unit-Name", "one", "Jp-Unit", "g.One",
				"Jp-Unit-Group", "grp", "Class-Path", libJar.getAbsolutePath());
		// two.jar shares the group with one.jar but has no Class-Path entry.
		jar(new File(dir, "two.jar"), classes, "Two", "Jp-Unit-Name", "two", "Jp-Unit", "g.Two", "Jp-Unit-Group", "grp");

		common cmn = common.getInstance();
		JpDetailBean.JpCommandRunning("jp.brisarex.setString('JarSet','target/jartest');");
		// The \b anchors make one match only as a whole word in the list.
		assertTrue(cmn.getUnitDetail().getString("JarRootUnitList").matches(".*\\bone\\b.*"));
		assertTrue(cmn.getUnitDetail().getString("JarUnitNameList").contains("two:two"));
		// One sees Two in the other jar of its group and sees Lib through Class-Path.
		assertEquals("g.Twog.Lib", JpDetailBean.JpCommandRunning("jp.one.peer();"));
		assertEquals(true, JpDetailBean.JpCommandRunning("jp.brisarex.isLoadable('g.Two','jp.one');"));
		// Without the unit path jp.one, g.Two is not loadable.
		assertEquals(false, JpDetailBean.JpCommandRunning("jp.brisarex.isLoadable('g.Two');"));
	}
}
