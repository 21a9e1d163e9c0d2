package jp.brisarex.unitcontainer;

/**
 * 終了処理を持つユニット
 */
public interface Terminable
{
	/**
	 * プロセス終了前、またはユニットのKill時に呼ばれる。
	 */
	public void doQuit();
}
