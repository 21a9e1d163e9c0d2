/*
 * Loads units from jar files and puts them into the unit tree. getJarUnit does the core work. It
 * takes a unit name from the file name and lets the manifest's Jp-Unit-Name override it, then
 * picks the class from Jp-Unit or builds one from the name. It chooses a class loader, either one
 * per jar or one shared by all jars with the same Jp-Unit-Group and kept in JpDetailBean, and adds
 * any Class-Path files to it. setJarFileUnit registers the result at top level under its unit
 * name. The folder methods scan a folder under user.dir, and the sub-unit variant attaches jars
 * under a given parent and also loads .jsu scripts.
 */
package jp.brisarex.unitloader;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import jp.brisarex.JpDetailBean;
import jp.brisarex.LogPrint;
import jp.brisarex.UnitBaseImpl;
import jp.brisarex.UnitDetailBean;
import jp.brisarex.common;

/**
 * ローカルのJarからUNITを読み込むFactoryクラス
 * <br>　setJarFileUnit　　　　     パスに存在するjarをUNITとして読み込む。
 * <br>　getJarUnit　　　　     パスに存在するjarをUNITとして返却する。
 * <br>　setJarFolderUnit　　　 フォルダに存在するjarをUNITとして読み込む。
 * <br>　setJarFolderSubUnit　　フォルダに存在するjarを指定したUNITの配下に読み込む。
 */
public class UnitJarLoader {


	/** ユニット読み込み完了ログ */
	private static final String UNIT_LOAD_COMPLETED = "UnitLoading Completed :";

	/** JpDetailBeanインスタンス */
	private static JpDetailBean jdb = JpDetailBean.getInstance();

	/**
	 * jarファイルのUNITを読み込み、UNITとして登録します。
	 * <br>
	 * <br>【Jpコマンド・内部記述】jp.UnitJarLoader.setJarFileUnit("jar/AUnit.jar");
	 * <br>　'jar/AUnit'.jarのAUnitをUNITとして登録する。
	 * @param strFilePath 指定ユニットファイルパス
	 */
	public static void setJarFileUnit(String strFilePath){

		// When getJarUnit returns null, nothing is registered and nothing is logged here.
		UnitBaseImpl ctrl =  getJarUnit(strFilePath);
		if(ctrl != null){
			UnitDetailBean Udb = JpDetailBean.getUnitDetail(ctrl);
			String strUnitNM = Udb.getUnitNM();
			// The key is the name getJarUnit stored in the detail bean, so it is the manifest name
			// when one is given, not always the file name.
			jdb.set(strUnitNM, ctrl);

			LogPrint.setLogPrint(UNIT_LOAD_COMPLETED + strUnitNM, "D");
		}
	}

	/**
	 * jarファイルのUNITを読み込み、UNITを返却します。
	 * <br>
	 * <br>【Jpコマンド・内部記述】UnitBaseImpl unit = jp.UnitJarLoader.getJarUnit("jar/AUnit.jar");
	 * <br>　'jar/AUnit'.jarのAUnitを変数unitに代入する。
	 * @param strFilePath 指定ユニットファイルパス
	 * @return UnitBaseImpl ユニット(取得できない場合はnull)
	 */
	public static UnitBaseImpl getJarUnit(String strFilePath){

		UnitBaseImpl ctrl =  null;
		String unitName = "";
		String strUnitKeepNM = "";

		try {
			// The fallback unit name is the text between the last separator and the last ".jar", e.g.
			// "jar/AUnit.jar" gives "AUnit" where the separator is "/". If either part is missing,
			// or ".jar" comes before the separator, it stays "".
			if(strFilePath.lastIndexOf(System.getProperty("file.separator")) > 0
					&& strFilePath.lastIndexOf(".jar") > strFilePath.lastIndexOf(System.getProperty("file.separator"))){
				unitName = strFilePath.substring(strFilePath.lastIndexOf(System.getProperty("file.separator")) + 1,strFilePath.lastIndexOf(".jar"));
				strUnitKeepNM = unitName;
			}

			// jarファイルの正規パスを取得する
			File baseDir = new File(strFilePath).getCanonicalFile();

			// Jp-Unitのmanifestからユニット名、ランチャーを取得する
			UnitManifest unitManifest = new UnitManifest(baseDir.toString());
			// An empty Jp-Unit-Name falls back to the name taken from the path. For example,
			// "jar/AUnit.jar" with no Jp-Unit-Name gives "AUnit".
			unitName = unitManifest.getManifestData("Jp-Unit-Name");
			if("".equals(unitName)){
				unitName = strUnitKeepNM;
			}

			String strLoadClass = unitManifest.getManifestData("Jp-Unit");
			if("".equals(strLoadClass)){
				// Continuing the example, unit "AUnit" with no Jp-Unit attribute loads class
				// "jp.AUnit.AUnit".
				strLoadClass = "jp." + unitName + "."+unitName;
			}

			// jarファイルのURLを取得する
			URL baseURL = baseDir.toURI().toURL();

			// 同一URLClassLoaderにパスを通すユニット群を設定する
			URLClassLoader loader = null;
			// Jars that name the same group share one loader: the first jar creates it and later
			// ones add their URL to it. The loader is stored back under the group name each time,
			// so the next jar of that group finds it.
			String strGroup = unitManifest.getManifestData("Jp-Unit-Group");
			if("".equals(strGroup)){
				//グループが指定されていない場合 新ローダーを作成する
				loader =  new URLUnitLoader(new URL[]{baseURL});
			}else{
				//グループが保持されていない値の場合 新ローダーを作成する
				URLUnitLoader groupLoader = jdb.getGroupClassLoader(strGroup);
				if(groupLoader == null){
					groupLoader =  new URLUnitLoader(new URL[]{baseURL});
					loader = groupLoader;
				}else{
					groupLoader.setURL(baseURL);
					loader = groupLoader;
				}
				jdb.setGroupClassLoader(strGroup,groupLoader);
			}

			//jarのClassPath属性を分割（ClassPathを同じローダーに設定する）
			String strClassPath = unitManifest.getManifestData("Class-Path");
			// Entries are split on single spaces and each one is read as a path relative to the
			// working directory. Only entries that exist as regular files are added, and any
			// others are skipped without a log.
			if(strClassPath != null && !"".equals(strClassPath.trim())){
				String[] strClassPaths = strClassPath.split(" ");
				if(strClassPaths.length > 0){
					File fileTargetClassPath = null;
					for(int intClassPaths=0;intClassPaths<strClassPaths.length;intClassPaths++){
						fileTargetClassPath = new File(strClassPaths[intClassPaths]);
						if(fileTargetClassPath.isFile() && loader != null && loader instanceof URLUnitLoader){
							((URLUnitLoader)loader).setURL(fileTargetClassPath.toURI().toURL());
						}
					}
				}
			}
			//UnitBaseImplクラスとして読み込む
			ctrl = UnitLoader.getUnitBaseImpl(strLoadClass, loader);
			// Null here means the class could not be loaded as a unit. A loader of no group is this
			// jar's own, and is closed.
			if (ctrl == null) {
				if ("".equals(strGroup)) loader.close();
				return null;
			}
			// MyJpPath is just the unit name and ParentJpPath is empty, so the unit is described
			// as top-level. Callers that attach it elsewhere do so afterwards.
			JpDetailBean.setUnitName(ctrl,unitName);

			UnitDetailBean Udb = JpDetailBean.getUnitDetail(ctrl);
			Udb.setUnitNM(unitName);
			Udb.setString("MyJpPath",unitName);
			Udb.setString("ParentJpPath","");
			Udb.set("GroupName", strGroup);
			Udb.set("URLClassLoader", loader);
			JpDetailBean.setUnitDetail(ctrl,Udb);

			return ctrl;

		} catch (Exception e) {
			// Any failure, such as a canonical path, manifest or URL error, is logged and turned
			// into null, so callers never see the exception.
			LogPrint.setLogPrint("[UNIT取得エラー]001:"+e,"E");
			return null;
		}
	}
	
	/**
	 * Jarフォルダに存在する全UNITを読み込み、UNITとして登録します。
	 * フォルダ指定は最後の'/'は不要です。
	 * <br>
	 * <br>【内部記述】jp.UnitJarLoader.setJarFolderUnit("jar");
	 * <br>　'jar/'フォルダ配下にあるjarファイルの全てのUNITを登録する。
	 * @param strJarFolder jarフォルダ
	 */
	public static void setJarFolderUnit(String strJarFolder){

		try {
			//対象とするjarファイル格納ディレクトリに存在する全ファイルをList形式に変換
			String name = "";
			List<String> listJarFileName = new ArrayList<String>();

			String path = System.getProperty("user.dir");
			// An empty folder name only logs a warning and loads nothing.
			if(!"".equals(strJarFolder)){
				path = path + System.getProperty("file.separator") + strJarFolder;

				File file = new File(path, name);
				String[] fileNameList = file.list();
				if(fileNameList != null){
					for(int ii=0;ii<fileNameList.length;ii++){
						// Any name that contains ".jar" matches and is cut at the first ".jar".
						// For example, "AUnit.jar" gives "AUnit", and the path is rebuilt below by
						// appending ".jar".
						if(fileNameList[ii].indexOf(".jar") != -1){
							listJarFileName.add(fileNameList[ii].substring(0,fileNameList[ii].indexOf(".jar")));
						}
					}

				}

				//読み込み
				for(String strUnitNM:listJarFileName) {
					//jarファイルのパスを作成
					String strFilePath =  path + System.getProperty("file.separator") + strUnitNM + ".jar";
					// Each jar is tried on its own, so a failure is logged and the loop goes on to
					// the next name.
					try {
						//jarファイルを読み込み
						setJarFileUnit(strFilePath);

					} catch (Exception e) {
						LogPrint.setLogPrint("Jarが読み込めませんでした"+e,"E");
					}
				}
			}else{
				LogPrint.setLogPrint(new UnitJarLoader(),"読み込み対象とするフォルダには空白、もしくは空は指定できません。", "W");
			}
		} catch (Exception exp) {
			LogPrint.setLogPrint("Jarが読み込めませんでした"+exp,"E");
			exp.printStackTrace();
		}
	}

	/**
	 * 指定したユニットの配下に、ディレクトリに格納されたjarを読み込み、UNITとして登録します。
	 * フォルダ指定は最後の'/'は不要です。
	 * <br>
	 * <br>【内部記述】jp.UnitJarLoader.setJarFolderSubUnit("jp","jar");
	 * <br>　'jar/'フォルダ配下にあるjarファイルの全てのUNITを'jp.'配下に登録する。
	  * <br>　'jar/'フォルダ配下にある'.jsu'はスクリプトユニットとして個別に登録する。
	 * @param strSuperUnit 上位ユニット
	 * @param strJarFolder jarファイルのフォルダ（最後の'/'は不要です）
	 */
	public static void setJarFolderSubUnit(String strSuperUnit,String strJarFolder){
		// Both arguments must be non-empty; otherwise the method returns without loading or
		// logging anything.
		if(!"".equals(strSuperUnit) && !"".equals(strJarFolder)){

			UnitBaseImpl ctrlSuperUnit = JpDetailBean.getInstance().getUnit(strSuperUnit);

			try {
				//対象とするjarファイル格納ディレクトリに存在する全ファイルをList形式に変換
				List<String> listJarName = new ArrayList<String>();
				String name = "";
				String path = System.getProperty("user.dir");
				if(!"".equals(strJarFolder)){
					path = path + System.getProperty("file.separator") + strJarFolder;

					File file = new File(path, name);
					String[] fileNameList = file.list();
					if(fileNameList != null){
						for(int ii=0;ii<fileNameList.length;ii++){
							// The ".jar" test comes first, so a name containing both is treated as
							// a jar. Scripts are loaded during this scan, which means all .jsu
							// files load before any jar in the folder.
							if(fileNameList[ii].indexOf(".jar") != -1){
								listJarName.add(fileNameList[ii].substring(0,fileNameList[ii].indexOf(".jar")));
							}
							//jsuファイルはスクリプトユニットとして登録する
							else if (fileNameList[ii].indexOf(".jsu") != -1) {
								//jsuファイルのパスを作成
								String jsuPath =  path + System.getProperty("file.separator") + fileNameList[ii];
								// The script is loaded through the command interpreter by calling
								// the jsu unit's load(path, parent). Only a Boolean TRUE result
								// counts as success, and any other result is logged as info while
								// the scan continues.
								boolean ret = Boolean.TRUE.equals(JpDetailBean.JpCommandRunning(
										"jp.brisarex.jsu.load('" + jsuPath + "','" + strSuperUnit + "');"));
								//読み込み失敗時はログを出力する
								if (!ret) {
									LogPrint.setLogPrint("ユニット追加に失敗しました。"
											+ "処理は続行されます:"
											+ "追加ファイル[" + jsuPath + "]:"
											+ "指定親ユニット:[" + strSuperUnit + "]"
											,"I");
								}
							}
						}
					}
				}

				//読み込み
				for(String strUnitNM:listJarName) {
					//jarファイルのパスを作成
					String strSubUnitFile =  path + System.getProperty("file.separator") + strUnitNM + ".jar";
					// The jar is loaded as a top-level unit by getJarUnit and then attached under
					// the parent through common.setUnit. Unlike setJarFileUnit, it is not
					// registered with jdb.set.
					UnitBaseImpl ctrlSubUnit = getJarUnit(strSubUnitFile);

					//jp.commonを取得して、jarユニットを設定する。
					common cmn = common.getInstance();
					cmn.setUnit(ctrlSuperUnit, ctrlSubUnit);
				}
			} catch (Exception e) {
				// An exception here ends the whole loop, so the jars left in the list are not
				// loaded.
				LogPrint.setLogPrint("[UNIT取得エラー]002:"+e,"E");
			}
		}
	}
}
