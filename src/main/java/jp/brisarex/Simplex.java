/*
 * Boots the runtime: it installs a sandbox security manager, registers common units through
 * JpDetailBean command strings, and reads unit settings from a manifest. It then loads a command
 * console and starts the manifest's unit, or opens the console when no unit is named. All three
 * main overloads end in main(Object), which uses the arguments stored in a static field. Almost
 * every step is a text command sent to JpDetailBean.JpCommandRunning, and later commands name
 * units registered by the earlier addCommonUnit calls. If the unit fails to start, the console is
 * shown instead, or the process exits when no console was found.
 */
package jp.brisarex;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;
import java.util.jar.Manifest;

import jp.brisarex.info.UnitInfoData;
import jp.brisarex.info.UnitInformation;
import jp.brisarex.sandbox.SandBox;
import jp.brisarex.unitloader.UnitManifest;

/**
 * スタートクラス
 */
public class Simplex
{

	/**
	 * Stays null when main(Object) is called directly, and in that case "boot.args" is never set
	 * on the unit.
	 */
	private static String[] argsTmp = null;
	/**
	 * Sent after startup on both the manifest branch and the no-manifest branch.
	 */
	private static String doAutoexec = "jp.brisarex.jsu.doAutoexec();";

	/**
	 * An empty value means no console was found, and each fallback below then calls System.exit(0)
	 * instead of showing a console.
	 */
	public static String commandConsole = ""; 
	
	/**
	 * メイン処理.
	 * @param args コマンドライン引数
	 * @return 無し
	 */
	public static void main(String[] args)
	{
		argsTmp = args;
		common cmn = common.getInstance();
		// The common singleton becomes util, so the manifest is looked up through its class.
		Simplex.main(cmn);
	}

	/**
	 * メイン処理.
	 * @param util common
	 * @param args コマンドライン引数
	 * @return 無し
	 */
	public static void main(Object util, String[] args)
	{
		argsTmp = args;
		
		Simplex.main(util);
	}
	
	/**
	 * メイン処理.
	 * @param util common
	 * @return 無し
	 */
	public static void main(Object util)
	{
		// Stays 10412 when Jp-Port is absent or not numeric, since a failed parse never assigns
		// it. A value of 70000 is logged and reset to 10412.
		int port = 10412;
		try {
			// Installed before any unit command runs, so every later command executes under this
			// manager.
			System.setSecurityManager( SandBox.getInstance() );
			String strJpUnit = null;
			String strJpUnitName = null;
			common cmn = common.getInstance();

			addCommonUnit("xml","jp.brisarex.xml.XmlUnit");
			addCommonUnit("logprint","jp.brisarex.LogPrint");
			addCommonUnit("jplink","jp.brisarex.jplink.jplink");
			addCommonUnit("jsu","jp.brisarex.js.JsuFactory");
			
			InputStream inputStream = null;
			UnitManifest unitManifest = new UnitManifest();
			Properties propManifest = unitManifest.getManifestProperties(util.getClass());

			// Runs when the class manifest is missing either unit key. It reads MANIFEST.MF, or
			// manifest.mf, beside util's class, and a parse error is swallowed so the earlier
			// properties stay in place.
			if (propManifest == null || 
				propManifest.containsKey("Jp-Unit") == false || 
				propManifest.containsKey("Jp-Unit-Name") == false) {

				inputStream = util.getClass().getResourceAsStream("MANIFEST.MF");
				if (inputStream == null)
					inputStream = util.getClass().getResourceAsStream("manifest.mf");
					
				if (inputStream != null) {
					try {
						propManifest = unitManifest.getManifestProperties(new Manifest(inputStream));
					} catch(Exception e) {
					} finally {
						try { inputStream.close(); } catch(Exception e) { }
					}
				}
			}

			if (propManifest != null && propManifest.getProperty("Jp-Port") != null) {
				try {
					port = Integer.parseInt(propManifest.getProperty("Jp-Port"));
					if(port > 65535){
						LogPrint.setLogPrint( "マニフェスト設定エラー(Jp-Port)。ポートは10412以下で指定してください。指定値 = "+port ,"E");
						port = 10412;
					}
				} catch(Exception e) {
					LogPrint.setLogPrint( "マニフェスト設定エラー(Jp-Port)。ポートは数値で指定してください。" ,"E");
				}
			}

			String classname = "NaviGate";
			// "NaviGate" gives the path "jp.brisarex.navigate". The class
			// jp.brisarex.navigate.NaviGate is tried first, then navigate.jar in user.dir and then
			// in user.dir/lib.
			String navipath = loadCommandConsole(classname);
			if (navipath != null && !(navipath.equals(""))) {
				commandConsole = navipath;
			}

			// Runs the console path as a command once, before any unit starts.
			if (!commandConsole.equals("")) {
				JpDetailBean.JpCommandRunning(commandConsole+";");
			}

			if (propManifest != null && 
				propManifest.containsKey("Jp-Unit") && 
				propManifest.containsKey("Jp-Unit-Name")) {
				//ManiFest内にユニット情報があったら開始
				strJpUnit = propManifest.getProperty("Jp-Unit");
				strJpUnitName = propManifest.getProperty("Jp-Unit-Name");
				LogPrint.setLogPrint( "JpUnitName = "+strJpUnitName ,"D");
				LogPrint.setLogPrint( "JpUnit.common","JpUnit = "+strJpUnit ,"D");

				UnitBaseImpl objUnit = null;
				try {
					JpDetailBean.setlocalunit(strJpUnitName);
					JpDetailBean.setrootunit(strJpUnitName);
					// Registers the manifest's class under its unit name, after the local and root
					// unit names are set to that same name.
					objUnit = cmn.setUnit(strJpUnitName,strJpUnit);
					JpDetailBean.setUnitName(objUnit,strJpUnitName);
					
					// Hands the raw command-line arguments to the started unit under the key
					// "boot.args".
					if ( argsTmp != null && JpDetailBean.getUnitDetail(objUnit) != null ) {
						JpDetailBean.getUnitDetail(objUnit).set("boot.args",argsTmp); 
					}

					doJpLink(port);
					
					//common(Jp)の情報を追加
					addInformationJpCore(objUnit);
								
					objUnit.doAction();

					//自動実行
					JpDetailBean.JpCommandRunning(doAutoexec);
				} catch(Exception e){
					// Any exception from registration, JpLink startup or doAction lands here.
					LogPrint.setLogPrint( "ローカルユニットが起動出来ませんでした。" ,"E");
					LogPrint.setLogPrint( "MANUFEST.MFの起動用ユニットのクラス名( " + strJpUnit + " )が間違っている可能性があります。" ,"W");
					LogPrint.setLogPrint( "ローカルユニット( " + strJpUnitName + " )が起動できません。コマンドコンソールを暫定起動します" ,"I");
					if (!commandConsole.equals("")) {
						JpDetailBean.JpCommandRunning(commandConsole+".setVisible(true);");
					} else {
						LogPrint.setLogPrint( "コマンドコンソールがないためデバッグ操作不能です。システムを終了します。" ,"I");
						System.exit(0);
					}
					return;
				}
			}
			else {
				//ManiFestが無い場合
				doJpLink(port);
				
				//自動実行
				JpDetailBean.JpCommandRunning(doAutoexec);
					
				//common(Jp)の情報を追加
				addInformationJpCore(JpDetailBean.getInstance().getUnit("jp.brisarex"));

				//マニフェストが無い時はコマンドコンソールを起動する
				LogPrint.setLogPrint( "マニフェストが無い、もしくは取得マニフェストにユニット情報がありません。コマンドコンソールを起動します" ,"I");

				if (!commandConsole.equals("")) {
					JpDetailBean.JpCommandRunning(commandConsole+".setVisible(true);");
				} else {
					LogPrint.setLogPrint( "コマンドコンソールがないためデバッグ操作不能です。システムを終了します。" ,"I");
					System.exit(0);
				}
				return;
			}
		} catch(Exception e) {
			// Exits with status 1, whereas a missing console exits with status 0.
			LogPrint.setLogPrint("起動時想定外エラー","F");
			e.printStackTrace();
            System.exit(1);
		}
	}

	/**
	 * The port command must precede the start command so JpLink starts on the chosen port.
	 */
	private static void doJpLink(int port)
	{
		//JpLinkのポート設定
		JpDetailBean.JpCommandRunning("jp.brisarex.jplink.setPort(" + port + ");");
		
		//JpLinkの起動
		JpDetailBean.JpCommandRunning("jp.brisarex.jplink;");
	}

	private static void addInformationJpCore(UnitBaseImpl unit)
	{
		UnitInformation info = JpDetailBean.getUnitInformation(unit);
		// A result that is not a String leaves the version recorded as an empty string.
		Object objJpVersion = JpDetailBean.JpCommandRunning("jp.brisarex.getString('version');");
		String jpVersion = "";
		if ( objJpVersion instanceof String ) {
			jpVersion = (String)objJpVersion;
		}
		UnitInfoData infoCore = new UnitInfoData("JP_SYSTEM");
		infoCore.add(jpVersion);
		infoCore.setTitle("JpSystem Core");
		info.setUnitInfoData(infoCore);

	}

	private static void addCommonUnit(String unitname, String path)
	{
		// For example, ("xml","jp.brisarex.xml.XmlUnit") sends
		// jp.brisarex.setUnit('xml','jp.brisarex.xml.XmlUnit','jp.common');.
		JpDetailBean.JpCommandRunning("jp.brisarex.setUnit('"+unitname+"','"+path+"','jp.common');");
	}
	
	/**
	 * コマンドコンソールを読込する
	 * @param classname 読込するコマンドコンソールのクラス名(.classはつけない)
	 * @return コマンドコンソールのパス。読込できない場合はnull
	 */
	private static String loadCommandConsole(String classname) {
		String navipath = loadClassNaviUnit( classname );
        if (navipath == null) {
            navipath = loadJarCommandConsole( classname );
        }
        return navipath;
    }
    /**
     * For "NaviGate", a found navigate.jar is added as a sub unit of jp.brisarex, and
     * "jp.brisarex.navigate" is returned. If neither jar file exists, it returns null.
     */
    private static String loadJarCommandConsole( String classname ) {
        String path="";
		String unitname = classname.toLowerCase();
		
		String sCurrentDir = System.getProperty("user.dir");
	    String separator = System.getProperty("file.separator");
	    String jar = ".jar";
	    String strJp = "jp.brisarex";
        
        String navipath = strJp+"."+unitname;
        path = sCurrentDir+separator+unitname+jar;
        File file = new File(path);
        if(file.isFile()) {
            JpDetailBean.JpCommandRunning("jp.brisarex.setSubUnit('"+strJp+"','"+path+"');");
            return navipath;
        }
        
        path = sCurrentDir+separator+"lib"+separator+unitname+jar;
        file = new File(path);
        if(file.isFile()) {
            JpDetailBean.JpCommandRunning("jp.brisarex.setSubUnit('"+strJp+"','"+path+"');");
            return navipath;
        }
        
        return null;
    }
    private static String loadClassNaviUnit( String classname )
    {

		String unitname = classname.toLowerCase();
        
        String navipath = "jp.brisarex."+unitname;
		// For "NaviGate", this gives "jp.brisarex.navigate.NaviGate", which is registered under
		// the unit name "navigate".
		String loadUnit = navipath+"."+classname;

		if (isLoadable(loadUnit)){
			
			String jpCommand = "jp.brisarex.setUnit('"+unitname+"'"+
	        	",'"+loadUnit+"'"+
	        	",'jp.common'"+
	        ");";
			
	        JpDetailBean.JpCommandRunning(jpCommand);
	        return navipath;
		}
		return null;
	}

    public static boolean isLoadable( String loadClass )
    {
    	String jpCommand = "jp.brisarex.isLoadable('"+loadClass+"'"+
        ");";
		// A null or non-Boolean result throws here. During startup, the outer catch in main
		// handles that and exits with status 1.
		return (Boolean)JpDetailBean.JpCommandRunning(jpCommand);
    }

}
