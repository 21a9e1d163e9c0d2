/*
 * Runs Simplex in a child JVM for each test, each in its own folder under target/simplex. The
 * folder holds an autoexec.jsu script and, when a start unit is wanted, a MANIFEST.MF placed on an
 * extra classpath root. start launches the JVM with that folder as its working directory and sends
 * all output to out.log. finish waits for exit, requires exit code 0 and returns the log, which
 * each test searches for expected lines. linksTwoNodes runs two such processes at once and joins
 * them over a free local port.
 */
package jp.brisarex;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Simplexを子JVMで起動する（SandBoxを設定し、プロセスを終了するため）。
 */
public class SimplexTest
{
	private static File folder(String name, String autoexec) throws Exception
	{
		File dir = new File("target/simplex/" + name).getAbsoluteFile();
		dir.mkdirs();
		// The given body becomes the script's main function; an existing file is overwritten, so
		// reruns start from the same script.
		Files.writeString(new File(dir, "autoexec.jsu").toPath(), "function main() {\n" + autoexec + "\n}\n");
		return dir;
	}

	/** 起動ユニットのマニフェストをクラスパスに置く */
	private static String manifest(File dir, String manifest) throws Exception
	{
		// The file sits at jp/brisarex/MANIFEST.MF under the returned root, so Simplex finds it as
		// a classpath resource.
		File mf = new File(dir, "cp/jp/brisarex/MANIFEST.MF");
		mf.getParentFile().mkdirs();
		Files.writeString(mf.toPath(), manifest);
		return new File(dir, "cp").getPath();
	}

	private static Process start(File dir, String extraCp, String... args) throws Exception
	{
		List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp",
				extraCp + File.pathSeparator + System.getProperty("java.class.path"), "jp.brisarex.Simplex"));
		command.addAll(Arrays.asList(args));
		// Relative paths in the script, such as made or autoexec.jsu, resolve against this folder,
		// and stderr is merged so error lines also land in out.log.
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.log")).start();
	}

	private static String finish(Process process, File dir) throws Exception
	{
		// On timeout the process is killed, and the log so far goes into the failure message.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			fail("no exit: " + Files.readString(new File(dir, "out.log").toPath()));
		}
		assertEquals(0, process.exitValue());
		return Files.readString(new File(dir, "out.log").toPath());
	}

	private static int freePort() throws Exception
	{
		// Port 0 lets the system choose an unused port; the socket is closed before returning so
		// that the child can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void startsWithoutUnitRunsAutoexecAndExits() throws Exception
	{
		File dir = folder("plain", "jp.info('files ' + Java.from(jp.listFiles('')).map(function(f) { return f.name; }));\n"
				+ "jp.write(jp.trim('  ' + jp.getDate().length + jp.getTime().length + '  '));\n"
				+ "jp.brisarex.mkdir('made');\n"
				+ "jp.brisarex.cp('autoexec.jsu', 'made/a.jsu');\n"
				+ "jp.brisarex.mv('made/a.jsu', 'made/b.jsu');\n"
				+ "jp.brisarex.cp('none.jsu', 'made/c.jsu');\n"
				+ "var id = jp.brisarex.getNodeId();\n"
				+ "jp.brisarex.println('node ' + id.length);\n"
				+ "jp.exit();\n"
				+ "jp.info('not reached');");
		String out = finish(start(dir, ""), dir);
		assertTrue(out, out.contains("ポート10412"));
		assertTrue(out, out.matches("(?s).*files .*autoexec.jsu.*"));
		// The leading string makes + join text rather than add, so a date length of 8 and a time
		// length of 6 become 86 before the trim.
		assertTrue(out, out.contains("86\n"));
		// Copying the missing none.jsu logs this error and leaves no made/c.jsu behind.
		assertTrue(out, out.contains("[E] jp.brisarex.common : ファイルのコピーに失敗しました。"));
		assertTrue(out, out.contains("node 36"));
		assertTrue(out, out.contains("commonでおわります"));
		// jp.exit() ends the script, so the line after it never runs.
		assertFalse(out, out.contains("not reached"));
		assertTrue(new File(dir, "made/b.jsu").isFile());
		assertFalse(new File(dir, "made/c.jsu").exists());
	}

	@Test
	public void startsUnitFromManifestResource() throws Exception
	{
		// The script sets SystemExit to the start unit's name, and the test then expects the
		// process to exit on its own with the closing message.
		File dir = folder("unit", "jp.brisarex.setString('SystemExit', 'sample');");
		// Jp-Port abc is not a number; the error is logged and startup still goes on.
		String cp = manifest(dir, "Jp-Unit: jp.brisarex.SampleUnit\nJp-Unit-Name: sample\nJp-Port: abc\n");
		String out = finish(start(dir, cp, "a1", "a2"), dir);
		assertTrue(out, out.contains("ポートは数値で指定してください"));
		assertTrue(out, out.contains("ポート10412"));
		// The command-line arguments a1 and a2 reach the unit as boot.args, and the core version
		// reads 6.4.4.
		assertTrue(out, out.contains("doAction args=[a1, a2] core=6.4.4"));
		// The start unit's doAction must run before the autoexec marker appears.
		assertTrue(out, out.indexOf("doAction args") < out.indexOf("【autoexec】"));
		assertTrue(out, out.contains("commonでおわります"));
	}

	@Test
	public void endsWhenStartUnitCannotBeMade() throws Exception
	{
		File dir = folder("ghost", "");
		String cp = manifest(dir, "Jp-Unit: no.such.Unit\nJp-Unit-Name: ghost\n");
		String out = finish(start(dir, cp), dir);
		// No class named no.such.Unit exists, so startup stops before autoexec runs, yet the
		// process still exits with code 0.
		assertTrue(out, out.contains("ローカルユニットが起動出来ませんでした。"));
		assertFalse(out, out.contains("【autoexec】"));
	}

	@Test
	public void linksTwoNodes() throws Exception
	{
		int port = freePort();
		// Node B sets a link password, puts its xml unit in closed mode and makes its own
		// document, mine, locally.
		File dirB = folder("nodeB", "jp.brisarex.jplink.setString('Pass', 'secret');\n"
				+ "jp.brisarex.xml.setClosedMode(true);\n"
				+ "jp.brisarex.xml.newXml('mine');");
		String cp = manifest(dirB, "Jp-Unit: jp.brisarex.SampleUnit\nJp-Unit-Name: nodeb\nJp-Port: " + port + "\n");
		Process nodeB = start(dirB, cp);
		// Polls for up to 300 times 100 ms, that is 30 seconds, until B's log shows the end
		// marker, and only then starts A.
		for (int i = 0; i < 300 && !Files.readString(new File(dirB, "out.log").toPath()).contains("【end】"); i++) {
			Thread.sleep(100);
		}
		// Node A tries a wrong password, then the right one twice, then a second link name; it
		// then drives B through remote calls, a reply and a link proxy.
		File dirA = folder("nodeA", "var bad = jp.brisarex.jplink.setGateOpen('localhost', " + port + ", 'B', 'wrong');\n"
				+ "var ok = jp.brisarex.jplink.setGateOpen('localhost', " + port + ", 'B', 'secret');\n"
				+ "var again = jp.brisarex.jplink.setGateOpen('localhost', " + port + ", 'B', 'secret');\n"
				+ "var joined = jp.brisarex.jplink.setGateOpen('localhost', " + port + ", 'JOINED', 'secret');\n"
				+ "jp.info('joined ' + joined);\n"
				+ "jp.info('links ' + bad + ok + again + ' ' + Packages.jp.brisarex.jplink.jplink.get(1));\n"
				+ "jp.brisarex.jplink.sendUnit.B.brisarex.println('hi from A');\n"
				+ "jp.JpCommandRunning(\"jp.brisarex.setReply('color','jp.brisarex.jplink.sendUnit.B.nodeb','watch');\");\n"
				+ "jp.brisarex.setString('color', 'red');\n"
				+ "jp.JpCommandRunning(\"jp.brisarex.setLinkProxyUnit('jp.brisarex.jplink.sendUnit.B','bproxy');\");\n"
				+ "jp.bproxy.setString('watch', 'via proxy');\n"
				+ "jp.brisarex.jplink.sendUnit.B.brisarex.xml.newXml('theirs');\n"
				+ "jp.brisarex.jplink.sendUnit.B.brisarex.setString('SystemExit', 'nodeb');\n"
				+ "jp.brisarex.waiting(1000);\n"
				+ "jp.info('left ' + Packages.jp.brisarex.jplink.jplink.size());");
		String outA = finish(start(dirA, ""), dirA);
		String outB = finish(nodeB, dirB);
		// The expected results are false for the wrong password, true for both right ones, and
		// link 1 named B followed by 14 digits.
		assertTrue(outA, outA.matches("(?s).*links falsetruetrue B\\d{14}\n.*"));
		assertTrue(outA, outA.contains("joined true"));
		assertTrue(outB, outB.contains("[I] hi from A"));
		// The reply on color carries A's setString over to the watch listener of B's nodeb unit.
		assertTrue(outB, outB.contains("listener watch=red"));
		assertTrue(outB, outB.contains("listener watch=via proxy"));
		// The remote newXml under closed mode is refused with IllegalStateException, while B's own
		// mine call raised nothing.
		assertTrue(outB, outB.contains("[jp.brisarex.xml.newXml('theirs');] java.lang.IllegalStateException"));
		assertFalse(outB, outB.contains("[jp.brisarex.xml.newXml('mine');]"));
		// After B exits, A has no links left.
		assertTrue(outA, outA.contains("left 0"));
	}
}
