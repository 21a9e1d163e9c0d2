/*
 * Reads the main attributes of a jar manifest, either from a jar path given at construction or
 * from the jar a class was loaded from. Missing files, non-jar locations and read errors all end
 * in a null manifest. getManifestData reports that as an empty string and getManifestProperties as
 * null.
 */
package jp.brisarex.unitloader;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * jarのマニフェストのメイン属性を読む。
 */
public class UnitManifest
{
	/**
	 * Stays null with the no-argument constructor, so getManifestData then returns an empty string
	 * for every name.
	 */
	private Manifest manifest = null;

	public UnitManifest()
	{
	}

	/**
	 * @param strJarPath jarファイルのパス
	 */
	public UnitManifest(String strJarPath)
	{
		manifest = readManifest(new File(strJarPath));
	}

	/**
	 * @return メイン属性の値（無い場合は空文字）
	 */
	public String getManifestData(String strName)
	{
		// A missing attribute and a missing manifest give the same empty result.
		if (manifest == null || manifest.getMainAttributes().getValue(strName) == null) {
			return "";
		}
		return manifest.getMainAttributes().getValue(strName);
	}

	/**
	 * @param cls このクラスを含むjarのマニフェストを読む
	 * @return メイン属性（jarでない、またはマニフェストが無い場合はnull）
	 */
	public Properties getManifestProperties(Class cls)
	{
		try {
			// A class loaded from a directory has a folder as its location, which readManifest
			// rejects; a class with no code source throws here and the catch returns null.
			URL location = cls.getProtectionDomain().getCodeSource().getLocation();
			Manifest mf = readManifest(new File(location.toURI()));
			if (mf != null) {
				return getManifestProperties(mf);
			}
		} catch (Exception e) {
		}
		return null;
	}

	public Properties getManifestProperties(Manifest mf)
	{
		Properties prop = new Properties();
		for (Map.Entry<Object, Object> entry : mf.getMainAttributes().entrySet()) {
			// Attribute names become property keys through toString.
			prop.setProperty(entry.getKey().toString(), entry.getValue().toString());
		}
		return prop;
	}

	private static Manifest readManifest(File file)
	{
		// A directory or missing path yields null without opening anything.
		if (!file.isFile()) {
			return null;
		}
		// The jar is closed on return, after the manifest has been read.
		try (JarFile jar = new JarFile(file)) {
			return jar.getManifest();
		} catch (Exception e) {
			return null;
		}
	}
}
