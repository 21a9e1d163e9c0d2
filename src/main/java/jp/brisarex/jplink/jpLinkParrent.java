/*
 * Common base for link connections. Each one registers itself in jplink's connection table when
 * constructed and removes itself through jpLinkCut, while subclasses supply sending, closing and
 * the previous link name.
 */
package jp.brisarex.jplink;

/**
 * jpServとjpClientの基底。jplinkはこの型で接続を扱う。
 * 作成時はtoString()の名前で接続表に入り、接続名が決まるとjplink.moveConnで移される。
 */
public abstract class jpLinkParrent
{
	protected jpLinkParrent()
	{
		// Runs before any subclass fields are set, so the table entry is keyed by toString() at
		// that moment.
		jplink.setConn(this);
	}

	/**
	 * 接続先へコマンドを送る。
	 */
	public abstract String JpCommandRunning(String strCommand);

	/**
	 * 接続を切断する。
	 */
	public abstract boolean Close();

	/**
	 * @return CHANGLINKNAME前の接続名
	 */
	public abstract String getOldName();

	/**
	 * 切断した接続を接続表から外す。
	 */
	public void jpLinkCut()
	{
		jplink.removeConn(this);
	}
}
