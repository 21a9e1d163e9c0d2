/*
 * Creates unit objects by reflection, caches them in the JpDetailBean singleton under a unit name,
 * and records each unit's class loader, name and path in its detail bean. setUnit(name) derives
 * the class name, reuses a cached unit if one exists, and otherwise instantiates one and registers
 * it through setUnit(name, ctrl). The static LocalLoader is shared state: registering a unit
 * stores that unit's loader, and later name-based creation goes through that loader instead of
 * Class.forName.
 */
package jp.brisarex.unitloader;

import java.net.URLClassLoader;

import jp.brisarex.JpDetailBean;
import jp.brisarex.LogPrint;
import jp.brisarex.UnitBaseImpl;
import jp.brisarex.UnitDetailBean;

/**
 * 拡張ユニット呼出クラス
 * 
 */
public class UnitLoader {

	protected static UnitBaseImpl getUnitBaseImpl(String UnitClassNM) {
		// For example, the name "xml" gives the class "jp.xml.xml".
		String strCtrlClass = "jp." + UnitClassNM + "." + UnitClassNM;
		return getUnitBaseImpl(UnitClassNM, strCtrlClass);
	}

	/**
	 * ユニット設定メソッド<br>
	 * 設定済みの場合はそのインスタンスを再利用します。<br>
	 * 
	 * @param UnitClassNM
	 *            ユニット名
	 * @return UnitCtrlのオブジェクト
	 */
	public static UnitBaseImpl setUnit(String UnitClassNM) {
		JpDetailBean JpUnit = JpDetailBean.getInstance();

		UnitBaseImpl ctrl = JpUnit.get(UnitClassNM);

		// A cached unit is returned as is; an empty name skips creation and returns null.
		if (ctrl == null && !UnitClassNM.equals("")) {

			try {
				ctrl = getUnitBaseImpl(UnitClassNM);
				if (ctrl == null) {
					// Throwing on null sends this case through the same catch, so it logs the same
					// creation error as other failures.
					throw new Exception();
				}
				setUnit(UnitClassNM, ctrl);
			} catch (Exception e) {
				LogPrint.setLogPrint("JpUnit.setUnit",
						"[UNITクラス作製エラー]：オブジェクトの生成ができませんでした。", "E");
			}
		}
		return ctrl;
	}

	/**
	 * パラメータで指定されたオブジェクトを使用します。<br>
	 * 
	 * @param UnitClassNM
	 *            オブジェクトの名前<br>
	 * @param ctrl
	 *            UnitBaseImplを継承したオブジェクト<br>
	 */
	public static void setUnit(String UnitClassNM, UnitBaseImpl ctrl) {
		JpDetailBean JpUnit = JpDetailBean.getInstance();
		if (ctrl != null) {
			JpUnit.set(UnitClassNM, ctrl);
			// Overwrites the static LocalLoader with this unit's loader, so the loader used for
			// later creation depends on which unit was registered most recently.
			setClassLoader(ctrl);
			// ユニット名の設定
			JpDetailBean.setUnitName(ctrl, UnitClassNM);
			// パス名の設定
			UnitDetailBean Udb2 = JpDetailBean.getUnitDetail(ctrl);
			Udb2.setString("MyJpPath", UnitClassNM);
			Udb2.setString("ParentJpPath", "");
			// The detail bean is fetched, changed and written back, so the two path values take
			// effect only after this call.
			JpDetailBean.setUnitDetail(ctrl, Udb2);
			JpDetailBean.setInstance(ctrl);
		} else {
			LogPrint.setLogPrint("JpUnit.setUnit", "設定する対象のユニットがnullでした。", "E");
		}

	}

	/**
	 * ユニット設定メソッド<br>
	 * 設定済みの場合はそのインスタンスを再利用します。<br>
	 * 
	 * @param UnitClassNM
	 *            設定の際のユニット名
	 * @param strCtrlClass
	 *            クラスのフルパス
	 * @return 生成したユニットのインスタンス
	 */
	public static UnitBaseImpl setUnit(String UnitClassNM, String strCtrlClass) {
		UnitBaseImpl ctrl = null;
		JpDetailBean JpUnit = JpDetailBean.getInstance();

		ctrl = JpUnit.get(UnitClassNM);

		if (ctrl == null && !UnitClassNM.equals("")) {

			try {
				// If creation fails, this returns null; setUnit(name, ctrl) then only logs, and
				// ctrl stays null.
				ctrl = getUnitBaseImpl(UnitClassNM, strCtrlClass);

				setUnit(UnitClassNM, ctrl);
			} catch (Exception e) {
				LogPrint.setLogPrint("JpUnit.setUnit",
						"[UNITクラス作製エラー]：オブジェクトの生成ができませんでした。", "E");
			}
		}
		// The unit is stored under the name again whether it came from the cache or was just
		// created.
		if (ctrl != null) {
			JpUnit.set(UnitClassNM, ctrl);
		}
		return ctrl;
	}

	/**
	 * ユニットオブジェクト取得
	 * 
	 * @param UnitNM
	 * @param strCtrlClass
	 * @return UnitBaseImpl
	 */
	protected static UnitBaseImpl getUnitBaseImpl(String UnitNM,
			String strCtrlClass) {

		// Once any unit has been registered, this branch is taken and Class.forName below is
		// skipped.
		if (LocalLoader != null) {
			return getUnitBaseImpl(strCtrlClass, LocalLoader);
		}

		UnitBaseImpl unit = null;
		try {
			// Class.forName uses this class's own loader. Any exception, including a failed cast,
			// is logged and null is returned.
			unit = (UnitBaseImpl) Class.forName(strCtrlClass)
					.newInstance();
		} catch (Exception e) {
			LogPrint.setLogPrint(new UnitLoader(), "[UNIT取得エラー]003:["
					+ strCtrlClass + "]=" + e, "E");
		}
		return unit;
	}

	/**
	 * ユニットオブジェクト取得<br>
	 * ClassLoaderを指定してUnitオブジェクトを作成します。
	 * 
	 * @param strUnitPath
	 *            クラスのフルパス
	 * @param LocalLoader
	 *            ClassLoader
	 * @return UnitCtrlインスタンス
	 */
	public static UnitBaseImpl getUnitBaseImpl(String strUnitPath,
			ClassLoader LocalLoader) {
		UnitBaseImpl unit = null;
		try {

			// Both Exception and Error are caught, so a failed load is logged (Error at level "F")
			// and null is returned instead of propagating.
			Class clazz = LocalLoader.loadClass(strUnitPath);
			unit = (UnitBaseImpl) clazz.newInstance();

			// クラスローダーをユニットに設定する。
			setClassLoader(unit, LocalLoader);
			// 取得したオブジェクトを設定


			JpDetailBean.setInstance(unit);

		} catch (Exception e) {
			LogPrint.setLogPrint(new UnitLoader(), "[UNIT取得エラー]004:取得指定クラス="
					+ strUnitPath + "：" + e, "E");
			e.printStackTrace();
		} catch (Error e) {
			LogPrint.setLogPrint(new UnitLoader(), "[UNIT取得障害]005:["
					+ strUnitPath + "]=" + e, "F");
			e.printStackTrace();
		}
		return unit;
	}

	/**
	 * クラスがロードできるかチェックするメソッド<br>
	 * 対象のクラスが読み込み出来る場合はtrue出なければ<br>falseを戻します。
	 * 
	 * @param unitPath
	 * @param LocalLoader
	 * @return
	 */
	public static boolean isLoadable(String unitPath, ClassLoader LocalLoader) {
		boolean Loadable = false;

		try {
			// Only ClassNotFoundException is caught, so other load errors propagate to the caller.
			LocalLoader.loadClass(unitPath);
			Loadable = true;
		} catch (ClassNotFoundException e) {
			Loadable = false;
		}

		return Loadable;
	}

	private static ClassLoader LocalLoader = null;

	private static void setClassLoader(UnitBaseImpl unit) {
		LocalLoader = unit.getClass().getClassLoader();
		setClassLoader(unit, LocalLoader);
	}
	private static void setClassLoader(UnitBaseImpl unit, ClassLoader LocalLoader) {	
		UnitDetailBean Udb = JpDetailBean.getUnitDetail(unit);
		Udb.set("ClassLoader", LocalLoader);
		JpDetailBean.setUnitDetail(unit, Udb);
	}


	/**
	 * ユニットオブジェクト取得
	 * 
	 * @param UnitNM
	 * @param loader
	 * @return UnitBaseImpl
	 */
	protected static UnitBaseImpl getUnitBaseImpl(String UnitNM,
			URLClassLoader loader) {
		try {
			// Widening to ClassLoader makes the call select the (String, ClassLoader) overload;
			// passing the URLClassLoader directly would pick this method again and recurse.
			ClassLoader TmpLoader = loader;
			if (TmpLoader != null) {
				return getUnitBaseImpl(UnitNM, TmpLoader);
			} else {
				LogPrint.setLogPrint(new UnitLoader(), "[UNIT取得エラー]006:["
						+ UnitNM + "]", "E");
			}
		} catch (Exception e) {
			LogPrint.setLogPrint(new UnitLoader(), "[UNIT取得エラー]007:["
					+ UnitNM + "]=" + e, "E");
		}
		// Null is returned both when the loader is null and when creation throws.
		return null;
	}

}
