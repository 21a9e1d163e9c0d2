/*
 * Loads a .jsu script as a unit through a JsuFactory unit and calls its functions by command. The
 * calls cover plain returns, calls back into the command system, and a watch function that writes
 * data. The test also reloads the script, loads a missing file, and loads a whole folder under
 * another unit.
 */
package jp.brisarex.js;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import jp.brisarex.JpDetailBean;
import jp.brisarex.common;

public class JsuFactoryTest
{
	private static Object run(String command)
	{
		return JpDetailBean.JpCommandRunning(command);
	}

	@Test
	public void loadsScriptUnitsThatRunByCommand() throws Exception
	{
		common.getInstance();
		run("jp.brisarex.setUnit('jsu','jp.brisarex.js.JsuFactory','jp.common');");
		File dir = new File("target/jsutest");
		dir.mkdirs();
		File tool = new File(dir, "tool.jsu");
		// Each function becomes a command on a unit named after the file, tool, and watch also
		// serves as the listener for the watch key.
		Files.writeString(tool.toPath(), "function twice(x) { return x + x; }\n"
				+ "function watch(v) { jp.set('seen', 'got ' + v); }\n"
				+ "function ask() { var v = jp.brisarex.getString('version'); return 'v' + v; }\n"
				+ "function nest(k) { return jp.brisarex.getString(k.trim()); }\n"
				+ "function quote() { jp.brisarex.println(\"it's (x)\"); }\n");

		assertEquals(true, run("jp.brisarex.jsu.load('" + tool.getAbsolutePath() + "');"));
		Object first = JpDetailBean.getInstance().getUnit("jp.common.tool");
		assertEquals("abab", run("jp.common.tool.twice('ab');"));
		assertEquals("v6.4.4", run("jp.common.tool.ask();"));
		// The spaces inside the quoted argument reach the script, which trims them before the
		// lookup.
		assertEquals("6.4.4", run("jp.common.tool.nest(' version ');"));
		run("jp.common.tool.setString('watch','w1');");
		assertEquals("got w1", run("jp.common.tool.get('seen');"));

		assertEquals(true, run("jp.brisarex.jsu.load('" + tool.getAbsolutePath() + "');"));
		// Loading the same file again replaces the unit with a new object.
		assertNotSame(first, JpDetailBean.getInstance().getUnit("jp.common.tool"));
		assertEquals(false, run("jp.brisarex.jsu.load('" + new File(dir, "none.jsu").getAbsolutePath() + "');"));

		run("jp.brisarex.setUnit('box','jp.brisarex.SampleUnit','jp.common');");
		// The folder's scripts are loaded as sub units of box, so tool appears under
		// jp.common.box.
		assertEquals(true, run("jp.brisarex.setSubFolderUnit('jp.common.box','target/jsutest');"));
		assertEquals("cdcd", run("jp.common.box.tool.twice('cd');"));
	}
}
