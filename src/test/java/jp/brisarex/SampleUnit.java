/*
 * Counts doAction calls and logs the boot arguments and core version on each call. It records
 * every listener callback as key=value and offers overloaded and typed methods for the command
 * dispatcher to choose between.
 */
package jp.brisarex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.brisarex.info.UnitInformation;

/**
 * テスト用ユニット（起動ユニットにも使う）
 */
public class SampleUnit extends UnitBaseCtrl
{
	public int actions = 0;
	public List<String> keys = new ArrayList<String>();

	public SampleUnit()
	{
		// Registering watch here means that only changes to the watch key reach
		// UnitInterfaceListener.
		getUnitDetail().addUnitListener("watch");
	}

	@Override
	public void doAction()
	{
		actions++;
		UnitInformation info = JpDetailBean.getUnitInformation(this);
		// The cast expects boot.args to hold a String array; if it is absent, Arrays.toString
		// prints null.
		LogPrint.setLogPrint("doAction args=" + Arrays.toString((String[])getUnitDetail().get("boot.args"))
				+ " core=" + info.getInfoFirstValue(UnitInformation.JP_SYSTEM), "I");
	}

	@Override
	public void UnitInterfaceListener(String key)
	{
		keys.add(key + "=" + getUnitDetail().get(key));
		LogPrint.setLogPrint("listener " + keys.get(keys.size() - 1), "I");
	}

	public String echo(String str) { return str; }
	public String pick(String str) { return "String"; }
	public String pick(int num) { return "int"; }
	public String pick(boolean bln) { return "boolean"; }
	/**
	 * The int widens to long, so a command gets a Long back; for example, add(3,4) gives 7L.
	 */
	public long add(int a, long b) { return a + b; }

	/**
	 * Receives calls to methods this unit lacks; JpCommandTest expects main[...] for a call to
	 * main, so InvokeFunction holds the called method's name.
	 */
	public Object invoke(Object[] args)
	{
		return getUnitDetail().get("InvokeFunction") + Arrays.toString(args);
	}
}
