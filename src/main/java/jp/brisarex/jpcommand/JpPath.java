/*
 * Splits a jp.-prefixed dotted path and walks the registries, starting at the root registry and
 * stepping into each matched unit's child registry, to find the deepest unit the leading names
 * reach. The remaining names are joined back as the data key, which callers check with isData.
 */
package jp.brisarex.jpcommand;

import java.util.Arrays;

import jp.brisarex.JpDetailBean;
import jp.brisarex.UnitBaseImpl;

/**
 * jp.で始まるパス。
 * ユニットを指す最長の先頭部分がユニット、残り（.を含んでよい）がデータのキーとなる。
 * 例：jp.common.xml.Text_ はユニット jp.common.xml、キー Text_
 */
public class JpPath
{
	private UnitBaseImpl unit = null;
	private String strDataKey = "";

	public JpPath(String strPath)
	{
		String[] strNames = strPath.split("[.]");
		// Anything that does not start with jp followed by at least one more segment leaves no
		// unit and an empty key.
		if (strNames.length < 2 || !"jp".equals(strNames[0])) {
			return;
		}
		int intUsed = 0;
		JpDetailBean jdb = JpDetailBean.getInstance();
		for (int intCount = 1; intCount < strNames.length; intCount++) {
			UnitBaseImpl next = jdb.get(strNames[intCount]);
			if (next == null) {
				// The walk stops at the first unknown name, so later names are never matched as
				// units.
				break;
			}
			unit = next;
			intUsed = intCount;
			jdb = JpDetailBean.getInstance(next);
		}
		if (unit != null) {
			// Example: jp.common.xml.Text_ with common and xml registered ends at xml with intUsed
			// 2 and key Text_. If no unit matched, the key stays empty.
			strDataKey = String.join(".", Arrays.copyOfRange(strNames, intUsed + 1, strNames.length));
		}
	}

	public UnitBaseImpl getUnit()
	{
		return unit;
	}

	public String getDataKey()
	{
		return strDataKey;
	}

	public boolean isData()
	{
		return !"".equals(strDataKey);
	}

	/**
	 * @return ユニットのUnitDetailBeanのキーの値
	 */
	public Object getDataObject()
	{
		return JpDetailBean.getUnitDetail(unit).get(strDataKey);
	}
}
