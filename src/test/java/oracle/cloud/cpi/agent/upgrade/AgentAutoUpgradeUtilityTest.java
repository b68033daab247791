/*
 * Runs the agent upgrade utility end to end in a separate JVM against an agent folder laid out
 * under a temporary directory, then checks the folder. The JVM is started through
 * stubs/WindowsHost.java, with stubs/ first on the PATH. A shell process that sleeps plays the old
 * agent, and its pid is passed to the utility. layAgentFolder runs before each test and sets home,
 * the new jar and that pid, which runUtility needs. Tests compare snapshot maps from relative path
 * to content.
 */
package oracle.cloud.cpi.agent.upgrade;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the utility as a user does on this machine: stubs/WindowsHost.java, with stubs/ first on
 * the PATH, from a fresh agent folder, then reads the folder.
 */
class AgentAutoUpgradeUtilityTest {

	/** The upgraded agent: leaves a mark saying it ran, with the JVM argument it was given. */
	public static class NewAgent {
		public static void main(String[] args) throws IOException {
			// The utility is given -Dagent.mode=upgraded, and the test expects this relative file
			// to appear in the agent folder holding "upgraded".
			Files.write(Paths.get("upgraded-agent-ran"), System.getProperty("agent.mode").getBytes(ISO_8859_1));
		}
	}

	@TempDir
	Path tmp;
	Path home;
	Process oldAgent;
	String oldAgentPid;

	@BeforeEach
	void layAgentFolder() throws Exception {
		home = Files.createDirectories(tmp.resolve("agent"));
		// noPendingUpgradeChangesNothing deletes this file and expects no change, so the tests
		// treat its presence as a pending upgrade.
		write("agenthome/tmp/agentWindowsTempStore.caks", "{}");
		write("agenthome/lib/old.jar", "old lib");
		write("agenthome/lib.new/a.jar", "new a");
		write("agenthome/lib.new/b.jar", "new b");
		write("connectivityagent.jar", "old agent");
		write("agenthome/version", "1.0");
		write("agenthome/version.new", "2.0");
		// The expected 1.0 backup does not list stale.txt, and the 0.9 backup is expected to be
		// gone after an upgrade.
		write("agenthome/backups/1.0/stale.txt", "stale");
		write("agenthome/backups/0.9/lib.old/x.jar", "older");
		Files.createDirectories(home.resolve("agenthome/logs"));
		// The nested class's name keeps its '$', so this gives a path such as
		// oracle/cloud/cpi/agent/upgrade/AgentAutoUpgradeUtilityTest$NewAgent.class.
		String entry = NewAgent.class.getName().replace('.', '/') + ".class";
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, NewAgent.class.getName());
		try (JarOutputStream jar = new JarOutputStream(
				Files.newOutputStream(home.resolve("connectivityagent.jar.new")), manifest)) {
			jar.putNextEntry(new JarEntry(entry));
			// Reads the compiled class relative to the working directory, so tests must run from
			// the project root after test compilation. NewAgent uses only JDK classes, so this
			// single entry lets the jar run.
			jar.write(Files.readAllBytes(Paths.get("target", "test-classes", entry)));
		}
		// The shell prints its own pid, and exec replaces it with sleep under that same pid. The
		// 600 seconds outlast the longest 180-second wait.
		oldAgent = new ProcessBuilder("sh", "-c", "echo $$; exec sleep 600").start();
		oldAgentPid = new BufferedReader(new InputStreamReader(oldAgent.getInputStream())).readLine();
	}

	@AfterEach
	void stopOldAgent() {
		oldAgent.destroyForcibly();
	}

	@Test
	void upgradesAgentFolderAndStartsNewAgent() throws Exception {
		Map<String, String> newLib = snapshot(home.resolve("agenthome/lib.new"));
		String newJar = snapshot(home).get("connectivityagent.jar.new");

		runUtility(180);

		assertFalse(oldAgent.isAlive());
		assertEquals(newLib, snapshot(home.resolve("agenthome/lib")));
		Map<String, String> after = snapshot(home);
		assertEquals(newJar, after.get("connectivityagent.jar"));
		assertEquals("2.0", after.get("agenthome/version"));
		assertEquals("{connectivityagent.jar.old=old agent, lib.old=, lib.old/old.jar=old lib, version.old=1.0}",
				snapshot(home.resolve("agenthome/backups/1.0")).toString());
		assertFalse(Files.exists(home.resolve("agenthome/backups/0.9")));
		assertEquals("upgraded", after.get("upgraded-agent-ran"));
		assertTrue(after.get("agenthome/logs/agent-upgrade.log").contains("Upgrading Connectivity Agent for windows"));
	}

	@Test
	void missingNewLibKeepsOldLibInPlace() throws Exception {
		Files.move(home.resolve("agenthome/lib.new"), tmp.resolve("lib.new"));
		Map<String, String> oldLib = snapshot(home.resolve("agenthome/lib"));

		runUtility(180);

		// Checked first so a missing folder fails with this message instead of the walk in
		// snapshot throwing.
		assertTrue(Files.isDirectory(home.resolve("agenthome/lib")), "the old lib was not put back");
		assertEquals(oldLib, snapshot(home.resolve("agenthome/lib")));
		assertEquals("old agent", snapshot(home).get("connectivityagent.jar"));
	}

	@Test
	void noPendingUpgradeChangesNothing() throws Exception {
		Files.delete(home.resolve("agenthome/tmp/agentWindowsTempStore.caks"));
		Map<String, String> before = snapshotWithoutLogs();

		runUtility(60);

		assertEquals(before, snapshotWithoutLogs());
		assertTrue(oldAgent.isAlive());
	}

	@Test
	void runningMarkerIsDeletedAndNothingElseChanges() throws Exception {
		Map<String, String> before = snapshotWithoutLogs();
		write("agenthome/tmp/running", "");

		runUtility(60);

		assertEquals(before, snapshotWithoutLogs());
		assertTrue(oldAgent.isAlive());
	}

	private void runUtility(int seconds) throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// The utility's arguments are the old agent's pid, the java executable and the JVM
		// argument. Output goes under tmp, outside home, so it never shows up in snapshots.
		ProcessBuilder builder = new ProcessBuilder(java, "-cp", Paths.get("target", "classes").toAbsolutePath().toString(),
				Paths.get("stubs", "WindowsHost.java").toAbsolutePath().toString(), oldAgentPid, java,
				"-Dagent.mode=upgraded").directory(home.toFile()).redirectErrorStream(true)
						.redirectOutput(tmp.resolve("utility.out").toFile());
		// The ':' separator assumes a Unix PATH. Putting stubs first makes the utility's commands
		// resolve there.
		builder.environment().put("PATH", Paths.get("stubs").toAbsolutePath() + ":" + System.getenv("PATH"));
		Process utility = builder.start();
		try {
			assertTrue(utility.waitFor(seconds, TimeUnit.SECONDS), "the utility did not end in time");
		} finally {
			// Kills the utility only if it timed out and is still running. After a normal exit
			// this has no effect.
			utility.destroyForcibly();
		}
	}

	private void write(String name, String content) throws IOException {
		Path path = home.resolve(name);
		Files.createDirectories(path.getParent());
		Files.write(path, content.getBytes(ISO_8859_1));
	}

	private Map<String, String> snapshotWithoutLogs() throws IOException {
		Map<String, String> files = snapshot(home);
		// Logs are dropped because the utility may write them even when it changes nothing else.
		files.keySet().removeIf(name -> name.startsWith("agenthome/logs"));
		return files;
	}

	/** Every file and folder below dir, by relative path, with the file's content ("" for a folder). */
	private static Map<String, String> snapshot(Path dir) throws IOException {
		Map<String, String> files = new TreeMap<>();
		try (Stream<Path> paths = Files.walk(dir)) {
			// skip(1) drops dir itself, the first path walked. The Iterable cast allows a plain
			// loop, so IOException from readAllBytes can propagate. The TreeMap keeps toString in
			// sorted order, for example lib.old= before lib.old/old.jar.
			for (Path path : (Iterable<Path>) paths.skip(1)::iterator) {
				files.put(dir.relativize(path).toString(),
						Files.isDirectory(path) ? "" : new String(Files.readAllBytes(path), ISO_8859_1));
			}
		}
		return files;
	}
}
