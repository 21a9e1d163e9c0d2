package jp.brisarex;

import java.io.Serializable;

/**
 * ユニットの抽象基底クラス
 */
public abstract class UnitBaseCtrl implements UnitBaseImpl, Serializable
{
	/**
	 * @return このユニットのUnitDetailBean
	 */
	public UnitDetailBean getUnitDetail()
	{
		return JpDetailBean.getUnitDetail(this);
	}

	/**
	 * Jpコマンドを実行する。
	 * @param strCommand Jpコマンド
	 * @return 実行結果（無い場合はnull）
	 */
	public Object JpCommandRunning(String strCommand)
	{
		return JpDetailBean.JpCommandRunning(strCommand);
	}
}
