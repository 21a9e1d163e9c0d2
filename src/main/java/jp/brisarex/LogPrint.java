package jp.brisarex;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ログ出力ユニット。
 * 1回の呼出しで標準出力に1行（時刻、レベル、出力元、メッセージ）を出力する。
 * レベルは D, I, W, E, F。
 */
public class LogPrint extends UnitBaseCtrl
{
	public LogPrint()
	{
		getUnitDetail().setString("UnitName", "ログ出力");
	}

	/**
	 * @param strMessage メッセージ
	 * @param strLevel レベル
	 */
	public static void setLogPrint(String strMessage, String strLevel)
	{
		setLogPrint(null, strMessage, strLevel);
	}

	/**
	 * @param objSource 出力元（文字列はそのまま、それ以外はクラス名）
	 * @param strMessage メッセージ
	 * @param strLevel レベル
	 */
	public static void setLogPrint(Object objSource, String strMessage, String strLevel)
	{
		String strSource = "";
		if (objSource instanceof String) {
			strSource = objSource + " : ";
		} else if (objSource != null) {
			strSource = objSource.getClass().getName() + " : ";
		}
		String strTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date());
		System.out.println(strTime + " [" + strLevel + "] " + strSource + strMessage);
	}

	@Override
	public void doAction()
	{
	}

	@Override
	public void UnitInterfaceListener(String strCngDataKey)
	{
	}
}
