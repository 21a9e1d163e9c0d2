/*
 * Checks the unit registry in JpDetailBean through text commands run by JpCommandRunning. The
 * common unit answers to both jp.brisarex and jp.common, and a unit added under one name is found
 * under the other. Killing a unit also empties its child table. The other tests round-trip
 * UnitInformation through its string form, check that cp returns false when a write fails, and add
 * a sub unit under a link proxy path while the command console is null. Each test calls
 * common.getInstance() first so that the root paths exist.
 */
package jp.brisarex;

import static org.junit.Assert.*;

import org.junit.Test;

import jp.brisarex.info.UnitInformation;

public class JpDetailBeanTest
{
	private static Object run(String command)
	{
		return JpDetailBean.JpCommandRunning(command);
	}

	@Test
	public void registersUnitsUnderBothCommonNamesAndKillsChildren()
	{
		common cmn = common.getInstance();
		JpDetailBean root = JpDetailBean.getInstance();
		assertSame(cmn, root.getUnit("jp.brisarex"));
		assertSame(cmn, root.getUnit("jp.common"));
		// jp.brisarex is only an alias, so the unit name list holds no brisarex entry.
		assertFalse(root.getJpUnitNameList().contains("brisarex"));

		run("jp.brisarex.setUnit('reg','jp.brisarex.SampleUnit','jp.common');");
		run("jp.brisarex.setUnit('child','jp.brisarex.SampleUnit','jp.common.reg');");
		UnitBaseImpl reg = root.getUnit("jp.common.reg");
		// The child was added under jp.common.reg but is looked up here through the jp.brisarex
		// alias.
		UnitBaseImpl child = root.getUnit("jp.brisarex.reg.child");
		assertNotNull(child);
		assertSame(child, JpDetailBean.getInstance(reg).get("child"));
		assertEquals("common.reg.child", JpDetailBean.getUnitDetail(child).getString("MyJpPath"));
		// A parent's child names are kept in common's data under the parent path followed by
		// .UnitList.
		assertEquals("child", cmn.getUnitDetail().getString("jp.common.reg.UnitList"));
		assertNull(root.getUnit("jp.common.reg.none"));

		run("jp.brisarex.doUnitKill('jp.brisarex.reg');");
		assertNull(root.getUnit("jp.common.reg"));
		// The killed unit's own child table must be empty, which shows the kill reached its child
		// as well.
		assertEquals(0, JpDetailBean.getInstance(reg).size());
	}

	@Test
	public void informationStringReadsBack()
	{
		UnitInformation info = new UnitInformation(common.getInstance());
		info.setUnitInfoData(UnitInformation.CREATOR, "a,b:c");
		// The false argument makes the constructor parse the serialized string, and the comma and
		// colon in CREATOR must come through intact.
		UnitInformation back = new UnitInformation(info.getInformation(), false);
		assertEquals("a,b:c", back.getInfoFirstValue(UnitInformation.CREATOR));
		assertEquals("JpSystem", back.getInfoFirstValue(UnitInformation.NAME));
		assertEquals(info.getUnitInfoData(UnitInformation.METHOD).getDataList(),
				back.getUnitInfoData(UnitInformation.METHOD).getDataList());
		assertTrue(back.getUnitInfoData(UnitInformation.METHOD).getDataList().contains("jp.common.println(String);"));
		assertFalse(back.getInformation().contains("getUnitDetail"));
		assertEquals("", new UnitInformation(new ProxyUnit()).getInfoFirstValue(UnitInformation.UNIT_LISTENER));
	}

	@Test
	public void cpReportsWriteError()
	{
		common.getInstance();
		// /dev/full can be opened but fails every write, so cp must report false; this test needs
		// a system that has this device.
		assertEquals(false, run("jp.brisarex.cp('pom.xml','/dev/full');"));
	}

	@Test
	public void subUnitUnderLinkProxyWithoutConsole()
	{
		UnitInformation info = new UnitInformation(common.getInstance());
		info.setTreePath("jp.brisarex.jplink.sendUnit.B.nodeb");
		String console = Simplex.commandConsole;
		// The null console is the case under test, and finally puts the shared static back for
		// later tests; the test passes if setSubUnit throws nothing.
		Simplex.commandConsole = null;
		try {
			common.getInstance().setSubUnit(new ProxyUnit(info, "bproxy"), "child");
		} finally {
			Simplex.commandConsole = console;
		}
	}
}
