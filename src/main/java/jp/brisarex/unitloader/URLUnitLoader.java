/*
 * Class loader for unit jars whose parent is the loader of this program's classes, so loaded units
 * can see those classes; setURL adds more jars after creation.
 */
package jp.brisarex.unitloader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * ユニットjarのクラスローダー。親ローダーからこのプログラムのクラスが見える。
 */
public class URLUnitLoader extends URLClassLoader
{
	public URLUnitLoader(URL[] urls)
	{
		super(urls, URLUnitLoader.class.getClassLoader());
	}

	/**
	 * jarを追加する。
	 */
	public void setURL(URL url)
	{
		addURL(url);
	}
}
