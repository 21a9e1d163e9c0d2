package jp.brisarex;

/**
 * 全ユニットの型
 */
public interface UnitBaseImpl
{
	/**
	 * ユニット実行。パスだけのコマンド（jp.xxx;）で呼ばれる。
	 */
	public void doAction();

	/**
	 * 登録済みのキー（addUnitListener）の値が設定された時に呼ばれる。
	 * @param strCngDataKey 変更されたキー
	 */
	public void UnitInterfaceListener(String strCngDataKey);
}
