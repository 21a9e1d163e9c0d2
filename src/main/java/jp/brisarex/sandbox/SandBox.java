/*
 * Security manager whose permission checks never throw. Its main use is a thread-local flag
 * marking the current thread as running a command received over a link, which jplink sets and
 * JpCommand reads to refuse closed-mode units.
 */
package jp.brisarex.sandbox;

import java.security.Permission;

/**
 * Simplexが最初に設定するSecurityManager。
 * 独自の制限は持たない。JpLink経由のコマンドを実行中のスレッドを識別する。
 */
public class SandBox extends SecurityManager
{
	private static SandBox sandBox = new SandBox();

	/**
	 * Each thread starts at false, so threads that jplink never marks count as local.
	 */
	private static ThreadLocal<Boolean> networked = ThreadLocal.withInitial(() -> false);

	public static SandBox getInstance()
	{
		return sandBox;
	}

	/**
	 * @return 現在のスレッドがJpLink経由のコマンドを実行中の場合 true
	 */
	public static boolean isNetworkedProcess()
	{
		return networked.get();
	}

	/**
	 * @param blnNetworked JpLink経由のコマンドの実行開始時 true、終了時 false
	 */
	public static void setNetworkedProcess(boolean blnNetworked)
	{
		networked.set(blnNetworked);
	}

	/**
	 * The empty bodies mean no permission check ever throws.
	 */
	@Override
	public void checkPermission(Permission perm)
	{
	}

	@Override
	public void checkPermission(Permission perm, Object context)
	{
	}
}
