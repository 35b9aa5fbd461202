/*
 * Checks StartMain's command relay end to end by starting it in a separate JVM from
 * target/classes, reading its merged output and exit code, and asserting that its prefixed lines
 * appear in order. Most tests write a small shell or python script into a temporary folder and
 * pass a platform name plus a command. One test calls getPid and getDiffOneFromMap2Map directly to
 * find a newly started python process. The shared status field is set by run, so it is valid only
 * after run returns.
 */
package norteDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs StartMain as `java` does, in a child JVM, since main ends in System.exit(3).
public class StartMainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Exit code of the last child JVM started by run.
	 */
	private int status;

	private String run(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", "target/classes", "norteDex.StartMain"));
		cmd.addAll(Arrays.asList(args));
		// Merging stderr into stdout lets one string show how StartMain's stdout and stderr lines
		// interleave.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The "\n" suffix ends the last line with a newline too, so asserts on text ending in "\n"
		// also match the final line.
		String out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8")).lines()
				.collect(Collectors.joining("\n", "", "\n"));
		status = p.waitFor();
		return out;
	}

	private String script(String name, String... lines) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), Arrays.asList(lines));
		return f.getPath();
	}

	/**
	 * Each part is searched from the end of the previous match, so "a", "b" pass on "ba a b": "a"
	 * is found at 1 and "b" is searched from 2, where it is found at 5.
	 */
	private static void assertInOrder(String out, String... parts) {
		int at = 0;
		for (String part : parts) {
			int found = out.indexOf(part, at);
			assertTrue("missing, or out of order: " + part + "\n" + out, found >= 0);
			at = found + part.length();
		}
	}

	@Test
	public void linuxRelaysStdoutThenStderrThenSuccess() throws Exception {
		String sh = script("hello.sh", "echo out $1 $2", "echo err $1 >&2");
		String out = run("linux", "/bin/sh", sh, "a", "b");
		assertInOrder(out, "@@StartMain @@startPython pycommand: /bin/sh " + sh + " a b\n",
				"@@StartMain @@startPython:out a b\n", "@@StartMain @@startPython error:err a\n",
				"@@StartMain @@startPython success command: ' /bin/sh " + sh + " a b' \n");
		// 3 comes from StartMain's System.exit(3).
		assertEquals(3, status);
	}

	@Test
	public void nonZeroExitIsAnError() throws Exception {
		String out = run("linux", "exit", "2");
		assertTrue(out, out.contains("@@StartMain @@startPython error! command: ' exit 2' \n"));
		assertFalse(out, out.contains("success"));
		assertEquals(3, status);
	}

	@Test
	public void relaysAtMost100LinesOfStdout() throws Exception {
		String out = run("linux", "seq", "150");
		assertTrue(out, out.contains("@@startPython:100\n"));
		assertFalse(out, out.contains("@@startPython:101\n"));
	}

	@Test
	public void exitsAfterFiveSecondsWhileTheCommandGoesOn() throws Exception {
		File marker = new File(tmp.getRoot(), "marker");
		long start = System.currentTimeMillis();
		String out = run("linux", "echo started; sleep 7; touch " + marker);
		long took = System.currentTimeMillis() - start;
		assertEquals(3, status);
		// At least 5000 ms shows the five-second wait ran, and under 7000 ms shows StartMain did
		// not wait for sleep 7.
		assertTrue("took " + took, took >= 5000 && took < 7000);
		assertInOrder(out, "@@startPython:started\n", "read msg from python over 5s");
		assertFalse(out, out.contains("command: '"));
		assertFalse(marker.exists());
		// Polls up to 50 × 100 ms = 5 s for the marker, proving the command outlived StartMain.
		for (int i = 0; i < 50 && !marker.exists(); i++) Thread.sleep(100);
		assertTrue("the command was stopped", marker.exists());
	}

	@Test
	public void missingPlatformIsReported() throws Exception {
		String out = run();
		assertInOrder(out, "@@StartMain start jar error....java.lang.ArrayIndexOutOfBoundsException",
				"@@StartMain exit.....\n");
		// With no arguments, the exception path ends with exit code 0, not 3.
		assertEquals(0, status);
	}

	@Test
	public void windowsRelaysOutputAndReturnsThePythonPid() throws Exception {
		// The script stays a moment, as the PID is read while python runs.
		String py = script("pid.py", "import os, sys, time", "print(os.getpid())", "print(*sys.argv[1:])",
				"time.sleep(0.5)");
		// Also when python starts a moment after cmd, behind a first step.
		for (String first : new String[] { "", "sleep 0.5 && " }) {
			String out = run("windows", first + "/usr/bin/python3", py, "a", "b");
			// The PID is the text after "@@return pid:" up to the newline, and must match what
			// python printed for os.getpid().
			String pid = out.split("@@return pid:")[1].split("\n")[0];
			assertInOrder(out, "@@StartMain @@startPython:" + pid + "\n", "@@StartMain @@startPython:a b\n",
					"@@StartMain @@startPython success command: ' " + first + "/usr/bin/python3 " + py + " a b' \n");
			assertEquals(3, status);
		}
	}

	@Test
	public void getPidDiffFindsTheNewPythonProcess() throws Exception {
		Map<String, Boolean> before = StartMain.getPid("windows", "python");
		Process p = new ProcessBuilder("/usr/bin/python3", "-c",
				"import os, time; print(os.getpid(), flush=True); time.sleep(30)").start();
		try {
			String pid = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
			Map<String, Boolean> after = StartMain.getPid("windows", "python");
			// Only the new python process appears in after but not in before, so the diff must
			// return its PID.
			assertEquals(pid, StartMain.getDiffOneFromMap2Map(after, before));
		} finally {
			p.destroy();
		}
	}
}
