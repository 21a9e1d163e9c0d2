package jp.brisarex.js;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import jp.brisarex.JpDetailBean;
import jp.brisarex.LogPrint;
import jp.brisarex.UnitBaseCtrl;
import jp.brisarex.UnitBaseImpl;
import jp.brisarex.UnitDetailBean;
import jp.brisarex.common;
import jp.brisarex.info.UnitInfoData;
import jp.brisarex.info.UnitInformation;
import jp.brisarex.jplink.jplink;

/**
 * JavaScriptを読み込むユニットを提供するファクトリクラス
 *
 */
public class JsuFactory extends UnitBaseCtrl {

	private static final long serialVersionUID = 6874699364247430461L;

	//初期化処理
	public JsuFactory() {

		//自分自身のユニット登録
		UnitDetailBean myUdb = JpDetailBean.getUnitDetail(this);
		myUdb.setString("UnitName", "スクリプトユニットファクトリー");
		myUdb.setString("version", "1.0.9");
		myUdb.setString("creator", "Example Author");
		myUdb.setString("since", "2009.11.01");
	}

	@Override
	public void doAction() {
		//処理は書かない
	}

	@Override
	public void UnitInterfaceListener(String tmpUnitNm) {
			//処理は書かない
	}


	/**
	 * 自動実行スクリプトの読み込み 【外部からの使い方】 jp.brisarex.jsu.doAutoexec();
	 */
	public boolean doAutoexec() throws Exception {
		String filepath = System.getProperty("user.dir")
				+ System.getProperty("file.separator") + "autoexec.jsu";
		LogPrint.setLogPrint("【autoexec】自動実行スクリプトを実施します。", "I");
		return execScript(filepath);
	}

	/**
	 * JavaScriptを読み込むファクトリクラス　実行
	 * @param filepath  読み込むファイル名
	 * @return result 成功/失敗フラグ
	 * @throws Exception
	 */
	public boolean  execScript(String filepath) throws Exception {
		File file = new File(filepath);
		return execScript(file);
	}

	/**
	 * JavaScriptを読み込むファクトリクラス　実行
	 * @param file 読み込むファイル
	 * @return result 成功/失敗フラグ
	 * @throws Exception
	 */
	public boolean  execScript(File file) throws Exception {
		boolean ret = false;
		// If the path is not a regular file, nothing is loaded and false is returned.
		if (file.isFile()) {
			String localunit = "jp." + JpDetailBean.getlocalunit();
			// The unit name is built from the current date and time, so each run registers its
			// script under its own name below the local unit.
			String unit = "execjsu" + jplink.getNowDate()
					+ jplink.getNowTime();
			LogPrint.setLogPrint("【start】スクリプトを実施します。", "I");
			// The order is load, then main(), then kill, so the script unit is removed again once
			// main() has run. A script that cannot be read is not run, and false is returned.
			if (!load(file, localunit, unit)) return ret;
			JpDetailBean.JpCommandRunning(localunit + "." + unit + ".main();");
			JpDetailBean.JpCommandRunning("jp.brisarex.doUnitKill('" + localunit
					+ "." + unit + "');");
			LogPrint.setLogPrint("【end】スクリプトを終了、開放しました。", "I");
			ret = true;
		}
		return ret;
	}




	/**
	 * JavaScriptを読み込むファクトリクラス
	 * @param jsuSourcePath  読み込むファイル名
	 * @return result 成功/失敗フラグ
	 * @throws Exception
	 */
	public boolean  load(String jsuSourcePath) throws Exception {
		String localunit = "jp." + JpDetailBean.getlocalunit();
		return load(jsuSourcePath,localunit);
	}

	/**
	 * JavaScriptを読み込むファクトリクラス
	 * @param jsuSourcePath 読み込むファイルのファイル名
	 * @param strSuperUnit 登録先のユニット
	 * @return result 成功/失敗フラグ
	 * @throws Exception
	 */
	public boolean  load(String jsuSourcePath, String strSuperUnit) throws Exception {
		File file = new File(jsuSourcePath);
		// The name needs a dot that is not its first character. The unit name is the part before
		// the first dot, e.g. "tool.v2.jsu" gives "tool".
		if (file.isFile() && (file.getName().indexOf(".") > 0)) {
			return load(jsuSourcePath,strSuperUnit,file.getName().substring(0,file.getName().indexOf(".")));
		} else {
			LogPrint.setLogPrint("ファイルが存在しません。", "E");
			return false;
		}
	}

	/**
	 * JavaScriptを読み込むファクトリクラス
	 * @param pathSource 読み込むファイルのファイル名
	 * @param strSuperUnit 登録先のユニット
	 * @param  unitName 設定するユニット名
	 * @return result 成功/失敗フラグ
	 * @throws Exception
	 */
	public boolean  load(String pathSource, String strSuperUnit, String unitName) throws Exception {

		String strJavaScript = readScript(pathSource);
		if (strJavaScript != null){
			return setJavaScriptUnit(strJavaScript, strSuperUnit ,unitName);
		}else{
			LogPrint.setLogPrint("ファイルの読み取りに失敗しました。", "E");
			return false;
		}
	}

	/**
	 * JavaScriptを読み込むファクトリクラス
	 * @param fileSource 読み込むファイル
	 * @param strSuperUnit 登録先のユニット
	 * @param  unitName 設定するユニット名
	 * @return result 成功/失敗フラグ
	 * @throws Exception
	 */
	public boolean  load(File fileSource, String strSuperUnit , String unitName) throws Exception {

		String strJavaScript = readScript(fileSource);
		if (strJavaScript != null){
			return setJavaScriptUnit(strJavaScript, strSuperUnit ,unitName);
		}else{
			LogPrint.setLogPrint("ファイルの読み取りに失敗しました。", "E");
			return false;
		}
	}

	/**
	 * @param JavaScript Javascript書式
	 * @param strSuperUnit  登録先のユニット
	 * @param  unitName 設定するユニット名
	 * @return result 成功/失敗フラグ
	 * @throws Exception
	 */
	public boolean  setJavaScriptUnit(String JavaScript, String strSuperUnit ,String unitName) throws Exception {
		UnitBaseImpl unitSuper = JpDetailBean.getInstance().getUnit(strSuperUnit);
		return addJavaScriptUnit(JavaScript, unitName, unitSuper);
	}

	/**
	 * @param JavaScript Javascript書式
	 * @param unitname 設定するユニット名
	 * @param unitSuper 登録先のUNIT
	 * @return result 成功/失敗フラグ
	 * @throws Exception
	 */
	public boolean  addJavaScriptUnit(String JavaScript, String unitname, UnitBaseImpl unitSuper) throws Exception {
		boolean result = false;
		try{
			//スクリプト解析クラス　生成
			JavaScriptUnit jsu = new JavaScriptUnit(unitSuper);
			//デフォルトコマンド登録
			String defaultCode = getDefaultCommand();
			// The default command script is evaluated in the same unit before the user script, so
			// its definitions are already there. If it cannot be read, this step is skipped.
			if (defaultCode != null) {
		        LogPrint.setLogPrint("defalucode：" + defaultCode, "D");
				defaultCode = jsu.changeJpCommandLine(defaultCode);
				jsu.eval(defaultCode);
			}
			//Javascript 書式解析
			JavaScript = jsu.changeJpCommandLine(JavaScript);

			jsu.eval(JavaScript);

			UnitDetailBean udbJSU = JpDetailBean.getUnitDetail(jsu);
			udbJSU.setString("UnitName", "jsu_" + unitname);
			udbJSU.setString("ThisUnitName", unitname);
			addJavaScriptUnit(jsu, unitname, unitSuper);

			result = true;
		}catch(Exception e) {
			LogPrint.setLogPrint("スクリプトの読込に失敗しました："+e.getClass().getName()+"："+e.getMessage(), "E");
			// The exception is logged and thrown again, so this method either returns true or
			// throws.
			throw e;
		}

		return result;
	}

	/**
	 * @param jsu クラス
	 * @param unitname 設定するユニット名
	 * @param unitSuper 登録先のUNIT
	 * @return result 成功/失敗フラグ
	 */
	public boolean  addJavaScriptUnit(JavaScriptUnit jsu, String unitname, UnitBaseImpl unitSuper) {
		common cmn = (common) JpDetailBean.getInstance().getUnit("jp.brisarex");

		UnitDetailBean superUdb = JpDetailBean.getUnitDetail(unitSuper);
		// For example, a parent whose MyJpPath is "common" and unit name "foo" give
		// "jp.brisarex.foo". Without a parent the path is "jp.foo".
		String unitPath = superUdb != null
				? "jp." + superUdb.getString("MyJpPath") + "." + unitname
				: "jp." + unitname;
		// An existing unit at the same path is removed first, so loading a script again replaces
		// it.
		if (JpDetailBean.getInstance().getUnit(unitPath) != null) {
			cmn.doUnitKill(unitPath);
		}

		if (unitSuper != null) {
			cmn.setUnit(unitSuper, jsu, unitname);

		} else {
			// With no parent unit, the script unit is attached directly under jp.brisarex.
			jsu.setParent(cmn);
			cmn.setUnit(unitname, jsu);
		}

		UnitInformation info = JpDetailBean.getUnitInformation(jsu);
		// The method list is replaced by the script's function list, each entry written as a full
		// call path ending in ";".
		info.remove("INFO_METHOD");
		UnitInfoData infoData = new UnitInfoData("INFO_JS_FUNCTION");
		infoData.setTitle(info.getTitle("INFO_JS_FUNCTION"));
		for (String function : jsu.getFunctionList()) {
			String strFunctionPath = unitPath + "." + function + ";";
			infoData.add(strFunctionPath);
		}
		info.setUnitInfoData(infoData);

		UnitDetailBean udbJSU = JpDetailBean.getUnitDetail(jsu);
		//スクリプトの関数名をUnitListenerに登録する
		List<String> lstFunc = jsu.getFunctionList();
		for (String func : lstFunc) {
			// Only the name before "(" is registered as a listener, e.g. "hello(a,b)" gives
			// "hello". Entries with no "(" or one at the start are skipped.
			int intFirst = func.indexOf("(");
			if (intFirst > 0 ){
				String functionName = func.substring(0,intFirst);
				LogPrint.setLogPrint("add UnitListener [" + functionName + "]", "D");
				udbJSU.addUnitListener(functionName);
			}
		}

		// This method always returns true.
		return true;
	}

	public String readScript(String strFile) {
		File file = new File(strFile);
		if (file.isFile()) {
			return readScript(file);
		} else {
			return null;
		}
	}

	protected static String readScript(File file) {
		StringBuffer stbScript = new StringBuffer();
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String strLine;
			while ((strLine = br.readLine()) != null) {
				// readLine drops line endings, so every line, including the last, ends with "\n".
				// The file is read with the platform default charset.
				stbScript.append(strLine + "\n");
			}
			br.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A read failure returns null, and the load methods treat null as failure.
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return stbScript.toString();
	}

	protected String getDefaultCommand() {
		String result = null;
		try {
			// The resource is looked up relative to the runtime class of common.getInstance(). Any
			// failure returns null, and then no default commands are run.
			InputStream in = common.getInstance().getClass().getResourceAsStream("defaltcommand.jsu");
			if (in != null) {
				StringBuffer buf = new StringBuffer();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String str;
				while ((str = reader.readLine()) != null) {
					buf.append(str);
					buf.append("\n");
				}
				reader.close();
				result = buf.toString();
			}

		} catch (IOException e){
			return null;
		} catch (Exception e0) {
			return null;
		}
		return result;
	}

}
