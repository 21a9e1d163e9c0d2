/*
 * Drives the command parser and dispatcher through JpCommandRunning against one SampleUnit, which
 * is registered as jp.common.cmd before any test runs. The tests cover quoting, overload choice by
 * argument type, fallback to unit data with listener calls, invoke for unknown methods, bare
 * paths, proxies, closed mode, copies and replies, plus JpPath and getParamWord. The unit's keys
 * list grows across tests, so the checks use contains rather than exact content.
 */
package jp.brisarex.jpcommand;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import jp.brisarex.JpDetailBean;
import jp.brisarex.SampleUnit;
import jp.brisarex.common;
import jp.brisarex.sandbox.SandBox;

public class JpCommandTest
{
	/**
	 * Shared by every test, so its state carries over from one test to the next.
	 */
	private static SampleUnit unit;

	@BeforeClass
	public static void setUp()
	{
		common.getInstance();
		run("jp.brisarex.setUnit('cmd','jp.brisarex.SampleUnit','jp.common');");
		unit = (SampleUnit)JpDetailBean.getInstance().getUnit("jp.common.cmd");
	}

	private static Object run(String command)
	{
		return JpDetailBean.JpCommandRunning(command);
	}

	@Test
	public void readsQuotedArgumentsAndRejectsBadCommands()
	{
		// Dots, commas, semicolons and brackets inside quotes stay part of the argument.
		assertEquals("a.b, c;(d)", run("jp.brisarex.cmd.echo('a.b, c;(d)');"));
		// Spaces around the command and a missing semicolon are accepted, while spaces inside the
		// quotes are kept.
		assertEquals(" x ", run("  jp.common.cmd.echo(' x ')  "));
		// An unclosed quote, a bare word, an unknown unit or path part, and an unknown method each
		// give null.
		assertNull(run("jp.brisarex.cmd.echo('open);"));
		assertNull(run("jp.brisarex.cmd.echo(word);"));
		assertNull(run("jp.nosuch.echo('x');"));
		assertNull(run("jp.brisarex.cmd.nosuch.echo('x');"));
		assertNull(run("jp.brisarex.nosuchmethod('x');"));
	}

	@Test
	public void choosesOverloadByArgumentTypes()
	{
		assertEquals("int", run("jp.brisarex.cmd.pick(5);"));
		assertEquals("String", run("jp.brisarex.cmd.pick('5');"));
		assertEquals("boolean", run("jp.brisarex.cmd.pick(true);"));
		// add takes an int and a long and returns a long, so 3 and 4 give 7L.
		assertEquals(7L, run("jp.brisarex.cmd.add(3,4);"));
		// A decimal argument finds no matching waiting method, giving null.
		assertNull(run("jp.brisarex.waiting(1.5);"));
		// For a String parameter the decimal keeps its written text, including the trailing zero.
		assertEquals("2.50", run("jp.brisarex.cmd.echo(2.50);"));
	}

	@Test
	public void fallsBackToUnitDataAndRunsListener()
	{
		run("jp.brisarex.cmd.setString('watch','v1');");
		run("jp.brisarex.cmd.setString('other','v2');");
		// SampleUnit has no setString or getString, so these calls reach the unit's data.
		assertEquals("v1", run("jp.brisarex.cmd.getString('watch');"));
		assertEquals("6.4.4", run("jp.brisarex.getString('version');"));
		assertTrue(unit.keys.contains("watch=v1"));
		// Only watch has a listener, so other is never recorded.
		assertFalse(unit.keys.toString().contains("other"));
		unit.getUnitDetail().removeUnitListener("watch");
		// After removal and a fresh add, the listener fires again.
		unit.getUnitDetail().addUnitListener("watch");
		run("jp.brisarex.cmd.setString('watch','again');");
		assertTrue(unit.keys.contains("watch=again"));
		run("jp.brisarex.cmd.setValue('flag',true);");
		assertEquals(true, run("jp.brisarex.cmd.getboolean('flag');"));
	}

	@Test
	public void handsUnknownMethodToInvoke()
	{
		// main is not a SampleUnit method, so invoke receives the arguments, with null passed
		// through as null.
		assertEquals("main[a, 1, true, null]", run("jp.brisarex.cmd.main('a',1,true,null);"));
	}

	@Test
	public void bareUnitPathRunsDoAction()
	{
		int before = unit.actions;
		// A path with no method calls the unit's doAction once.
		run("jp.common.cmd;");
		assertEquals(before + 1, unit.actions);
	}

	@Test
	public void proxyPassesCommandsOn()
	{
		// cmdproxy forwards both method calls and data sets to cmd.
		run("jp.brisarex.setProxyUnit('jp.common.cmd','cmdproxy');");
		assertEquals("via", run("jp.cmdproxy.echo('via');"));
		run("jp.cmdproxy.setString('watch','proxied');");
		assertTrue(unit.keys.contains("watch=proxied"));
	}

	@Test
	public void closedModeRefusesNetworkedCommandsOnly()
	{
		unit.getUnitDetail().setClosedMode(true);
		try {
			// Closed mode refuses commands only while the networked flag is on, and common, which
			// is not closed, still answers.
			SandBox.setNetworkedProcess(true);
			assertNull(run("jp.brisarex.cmd.echo('x');"));
			assertEquals("6.4.4", run("jp.brisarex.getString('version');"));
			SandBox.setNetworkedProcess(false);
			assertEquals("x", run("jp.brisarex.cmd.echo('x');"));
		} finally {
			// Resets both shared flags so that later tests see an open unit.
			SandBox.setNetworkedProcess(false);
			unit.getUnitDetail().setClosedMode(false);
		}
	}

	@Test
	public void copiesDataAndCarriesReplies()
	{
		run("jp.brisarex.setString('src','copied');");
		// Copying into cmd.watch counts as a set, so it fires the listener.
		run("jp.brisarex.setCopyObject('jp.common.src','jp.common.cmd.watch');");
		assertTrue(unit.keys.contains("watch=copied"));
		// From here on, each set of color on common is also written to cmd's watch.
		run("jp.brisarex.setReply('color','jp.brisarex.cmd','watch');");
		run("jp.brisarex.setString('color','red');");
		assertTrue(unit.keys.contains("watch=red"));
	}

	@Test
	public void jpPathSplitsUnitAndDataKey()
	{
		unit.getUnitDetail().set("k.a", "v");
		// The deepest unit on the path is cmd, and the rest, k.a, becomes the data key.
		JpPath path = new JpPath("jp.brisarex.cmd.k.a");
		assertSame(unit, path.getUnit());
		assertEquals("k.a", path.getDataKey());
		assertEquals("v", path.getDataObject());
		assertFalse(new JpPath("jp.common.cmd").isData());
		// A path without the jp root finds no unit.
		assertNull(new JpPath("cmd.k").getUnit());
	}

	@Test
	public void paramWordQuotesStringsOnly()
	{
		// Strings come back quoted, other values as written, and null as the word null.
		assertEquals("'a b'", JpCommand.getParamWord("a b"));
		assertEquals("true", JpCommand.getParamWord(Boolean.TRUE));
		assertEquals("5", JpCommand.getParamWord(5));
		assertEquals("null", JpCommand.getParamWord(null));
	}
}
