/*
 * Keeps unit registries: one static root registry for names directly under jp., plus a child
 * registry per unit, created on demand in a shared static map. A dotted path is resolved by
 * walking the root, then each matched unit's child registry. Per-unit detail beans and information
 * objects live in two more static maps keyed by the unit instance and are created on first lookup;
 * setRemoveInstance drops a unit's entries from all three maps together. JpCommandRunning is the
 * shared entry point that parses and runs a command, turning any failure into an error log and a
 * null result.
 */
package jp.brisarex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.brisarex.info.UnitInformation;
import jp.brisarex.jpcommand.JpCommand;
import jp.brisarex.jpcommand.JpPath;
import jp.brisarex.unitloader.URLUnitLoader;

/**
 * ユニットの登録簿。
 * ルートの登録簿（jp.の直下）と、ユニットごとの下層の登録簿がある。
 * ユニットごとのUnitDetailBeanとUnitInformationもここで保持する。
 */
public class JpDetailBean
{
	/**
	 * The single root registry; getInstance() with no argument always returns it, and JpPath
	 * starts every lookup here.
	 */
	private static JpDetailBean root = new JpDetailBean();

	/**
	 * Child registries keyed by unit instance; the synchronized wrapper makes each single call,
	 * including computeIfAbsent, atomic, so two threads asking for the same unit's registry get
	 * one instance.
	 */
	private static Map<UnitBaseImpl, JpDetailBean> mapInstance = Collections.synchronizedMap(new HashMap<UnitBaseImpl, JpDetailBean>());
	private static Map<UnitBaseImpl, UnitDetailBean> mapDetail = Collections.synchronizedMap(new HashMap<UnitBaseImpl, UnitDetailBean>());
	private static Map<UnitBaseImpl, UnitInformation> mapInformation = Collections.synchronizedMap(new HashMap<UnitBaseImpl, UnitInformation>());
	private static Map<String, URLUnitLoader> mapGroupLoader = Collections.synchronizedMap(new HashMap<String, URLUnitLoader>());

	/**
	 * Generated once when the class loads, so every caller in this process sees the same id.
	 */
	private static String nodeId = UUID.randomUUID().toString();
	/**
	 * Name of the startup unit; jplink looks it up as jp.<localunit> when a link is established.
	 * Defaults to common.
	 */
	private static String localunit = "common";
	private static String rootunit = "";

	//登録順にユニットを保持する
	private LinkedHashMap<String, UnitBaseImpl> mapUnit = new LinkedHashMap<String, UnitBaseImpl>();

	/**
	 * @return ルートの登録簿
	 */
	public static JpDetailBean getInstance()
	{
		return root;
	}

	/**
	 * @param unit ユニット
	 * @return ユニットの下層の登録簿（無ければ作成する。unitがnullの場合はnull）
	 */
	public static JpDetailBean getInstance(UnitBaseImpl unit)
	{
		// A null unit yields null instead of creating a registry.
		if (unit == null) {
			return null;
		}
		// Creates the child registry on first request, so callers such as JpPath can step into any
		// registered unit even if nothing was ever set for it.
		return mapInstance.computeIfAbsent(unit, key -> new JpDetailBean());
	}

	public static void setInstance(UnitBaseImpl unit)
	{
		// Only forces creation of the child registry; the returned registry is discarded.
		getInstance(unit);
	}

	public static void setInstance(UnitBaseImpl unit, JpDetailBean jdb)
	{
		// Replaces any registry already held for the unit, so one created earlier through
		// getInstance is dropped from the map.
		mapInstance.put(unit, jdb);
	}

	/**
	 * ユニットの下層の登録簿と、ユニットの情報を破棄する。
	 */
	public static void setRemoveInstance(UnitBaseImpl unit)
	{
		// Removing the unit from all three maps means the next lookup for that unit creates fresh
		// empty entries instead of returning the old ones.
		mapInstance.remove(unit);
		mapDetail.remove(unit);
		mapInformation.remove(unit);
	}

	public synchronized void set(String strUnitName, UnitBaseImpl unit)
	{
		mapUnit.put(strUnitName, unit);
	}

	/**
	 * ルートの登録簿は、brisarex をcommonユニットとして返す。
	 */
	public synchronized UnitBaseImpl get(String strUnitName)
	{
		UnitBaseImpl unit = mapUnit.get(strUnitName);
		// The fallback applies only on the root registry and only when nothing is registered under
		// brisarex itself, so a real brisarex entry still wins. Example: root.get("brisarex") with
		// only common registered returns the common unit.
		if (unit == null && this == root && "brisarex".equals(strUnitName)) {
			unit = mapUnit.get("common");
		}
		return unit;
	}

	public synchronized UnitBaseImpl get(int intUnit)
	{
		// Copies the values in insertion order on each call, so index 0 is the first unit set; an
		// index outside 0..size()-1 throws IndexOutOfBoundsException. Terminator walks units by
		// this index.
		return new ArrayList<UnitBaseImpl>(mapUnit.values()).get(intUnit);
	}

	public synchronized void remove(String strUnitName)
	{
		mapUnit.remove(strUnitName);
	}

	public synchronized int size()
	{
		return mapUnit.size();
	}

	public synchronized List<String> getJpUnitNameList()
	{
		return new ArrayList<String>(mapUnit.keySet());
	}

	/**
	 * @return ユニットの"UnitName"（無い場合はnull）
	 */
	public String getUnitViewName(String strUnitName)
	{
		UnitBaseImpl unit = get(strUnitName);
		if (unit == null) {
			return null;
		}
		// Reads UnitName from the unit's detail bean, which getUnitDetail creates empty if absent.
		return getUnitDetail(unit).getString("UnitName");
	}

	/**
	 * @param strPath jp.common.xml 形式のパス
	 * @return パスのユニット（無い場合はnull）
	 */
	public UnitBaseImpl getUnit(String strPath)
	{
		JpPath path = new JpPath(strPath);
		// A path with a leftover data key, such as jp.common.xml.Text_, names data rather than a
		// unit, so the answer is null, not the prefix unit.
		if (path.isData()) {
			return null;
		}
		return path.getUnit();
	}

	public static UnitDetailBean getUnitDetail(UnitBaseImpl unit)
	{
		if (unit == null) {
			return null;
		}
		// Creates an empty detail bean on first access, so for a non-null unit this never returns
		// null.
		return mapDetail.computeIfAbsent(unit, key -> new UnitDetailBean());
	}

	public static void setUnitDetail(UnitBaseImpl unit, UnitDetailBean udb)
	{
		mapDetail.put(unit, udb);
	}

	public static String getUnitName(UnitBaseImpl unit)
	{
		return getUnitDetail(unit).getUnitNM();
	}

	public static void setUnitName(UnitBaseImpl unit, String strUnitName)
	{
		getUnitDetail(unit).setUnitNM(strUnitName);
	}

	/**
	 * @return ユニットの情報（ProxyUnitはそれ自身の情報）
	 */
	public static UnitInformation getUnitInformation(UnitBaseImpl unit)
	{
		// ProxyUnit is checked first so a proxy reports the information it was given, not an entry
		// built in the shared map; a null unit fails instanceof and reaches the null check.
		if (unit instanceof ProxyUnit) {
			return ((ProxyUnit)unit).getUnitInformation();
		}
		if (unit == null) {
			return null;
		}
		// Otherwise an information object built from the unit is cached on first request and
		// reused afterwards.
		return mapInformation.computeIfAbsent(unit, key -> new UnitInformation(key));
	}

	public static String getlocalunit()
	{
		return localunit;
	}

	public static void setlocalunit(String strUnitName)
	{
		localunit = strUnitName;
	}

	public static void setrootunit(String strUnitName)
	{
		rootunit = strUnitName;
	}

	public String getNodeId()
	{
		return nodeId;
	}

	public URLUnitLoader getGroupClassLoader(String strGroup)
	{
		return mapGroupLoader.get(strGroup);
	}

	public void setGroupClassLoader(String strGroup, URLUnitLoader loader)
	{
		mapGroupLoader.put(strGroup, loader);
	}

	/**
	 * Jpコマンドを実行する。失敗時はEログを出力してnullを返す。
	 * @param strCommand Jpコマンド
	 * @return 実行結果
	 */
	public static Object JpCommandRunning(String strCommand)
	{
		try {
			return new JpCommand(strCommand).run();
		} catch (Exception e) {
			// Reflection wraps a unit's own exception as the cause, so logging the cause shows the
			// unit's error rather than the wrapper.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			LogPrint.setLogPrint("JpCommand :: 実行", "コマンドを実行できませんでした。[" + strCommand + "] " + cause, "E");
			return null;
		}
	}
}
