/*
 * Stands in for another unit: it holds an information object whose tree path names the real unit.
 * Running it forwards the call there as a path-only command, and JpCommand and
 * JpDetailBean.getUnitInformation check for this type to redirect to that path and information.
 */
package jp.brisarex;

import jp.brisarex.info.UnitInformation;

/**
 * 別のユニット（このノード、または接続先のノード）の代理となるユニット。
 * 代理へのコマンドは、代理元のパス（UnitInformationのTreePath）で実行される。
 */
public class ProxyUnit extends UnitBaseCtrl
{
	private UnitInformation info = null;

	public ProxyUnit()
	{
	}

	public ProxyUnit(UnitInformation info, String strUnitName)
	{
		setUnitInformation(info);
		// The name goes into the shared detail bean for this proxy instance, not into the
		// information object.
		JpDetailBean.setUnitName(this, strUnitName);
	}

	public void setUnitInformation(UnitInformation info)
	{
		this.info = info;
	}

	public UnitInformation getUnitInformation()
	{
		return info;
	}

	/**
	 * @return 代理元のパス
	 */
	public String getStrReflectUnit()
	{
		return info.getTreePath();
	}

	@Override
	public void doAction()
	{
		// A trailing semicolon makes a path-only command, which JpCommand turns into doAction on
		// the target unit.
		JpCommandRunning(getStrReflectUnit() + ";");
	}

	@Override
	public void UnitInterfaceListener(String strCngDataKey)
	{
	}
}
