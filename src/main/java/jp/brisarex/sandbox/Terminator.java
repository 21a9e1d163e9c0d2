/*
 * Shuts units down by a depth-first walk of the registries from the root. For each unit its child
 * registry is handled first, then the unit's doQuit runs if it implements Terminable.
 */
package jp.brisarex.sandbox;

import jp.brisarex.JpDetailBean;
import jp.brisarex.UnitBaseImpl;
import jp.brisarex.unitcontainer.Terminable;

/**
 * 終了処理。登録簿の全ユニットのうちTerminableなものの終了処理を呼ぶ。
 */
public class Terminator
{
	private static Terminator terminator = new Terminator();

	public static Terminator getInstance()
	{
		return terminator;
	}

	public void terminate()
	{
		terminate(JpDetailBean.getInstance());
	}

	private void terminate(JpDetailBean jdb)
	{
		// size() is read again on every pass, and getInstance(unit) creates an empty child
		// registry for a unit that had none.
		for (int intCount = 0; intCount < jdb.size(); intCount++) {
			UnitBaseImpl unit = jdb.get(intCount);
			terminate(JpDetailBean.getInstance(unit));
			if (unit instanceof Terminable) {
				((Terminable)unit).doQuit();
			}
		}
	}
}
