/*
 * Replaces an installed agent's libraries, jar and version file with staged ".new" copies, then
 * restarts the agent. main checks for a request file and a "running" marker under agenthome/tmp.
 * It force-stops the old process by id through Windows tasklist and TaskKill, waits, then calls
 * performWindowsUpgrade and startUpgradedAgent. Each current item is moved into
 * agenthome/backups/<build label> before its staged copy takes its place, and a background thread
 * then prunes the other backup directories. All paths resolve against the working directory, and
 * every step writes to one shared file-backed logger.
 */
package oracle.cloud.cpi.agent.upgrade;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.Scanner;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentAutoUpgradeUtility {

	public static final String TASKLISTCMD = "cmd /c tasklist /FI \"PID eq ";
	public static final String TASKKILLCMD = "TaskKill /F /PID ";
	public static final String PATCHER_LOGGER_PREFIX = "[WINDOWS-UPGRADE] ";
	/**
	 * Built once when the class loads, so every method writes through the same file handler.
	 */
	public static final Logger PATCHER_LOGGER = getAgentPatcherLogger();

	/**
	 * The limit of 1024*1024 bytes, a count of one file and append mode keep a single log file
	 * that is reused across runs. If the handler cannot be created, for example because the logs
	 * directory is absent, the error is only printed. The logger is still returned, and its
	 * records then reach only the parent handlers.
	 */
	static synchronized Logger getAgentPatcherLogger() {

		Logger logger = Logger.getLogger("AGENTPATCHER");
		String pathPattern = Paths.get(".", "agenthome", "logs", "agent-upgrade.log").toAbsolutePath().normalize()
				.toString();
		FileHandler handler = null;

		try {
			/* 1 MB file size, do not rotate file, append to current */
			handler = new FileHandler(pathPattern, 1024 * 1024, 1, true);
			logger.addHandler(handler);
		} catch (Exception e) {
			System.out.println(MessageFormat.format(
					"Error while creating upgrade logger due to {0}. It may result in issues when capturing the agent upgrade logs.",
					e.getMessage()));
		}
		return logger;
	}

	/**
	 * Expects args in this order: the agent's process id, the path to the java executable, then
	 * any JVM arguments for the restarted agent. Nothing happens unless the temp store file
	 * exists.
	 */
	public static void main(String[] args) {

		File jsonReqFile = new File(
				Paths.get("agenthome", "tmp", "agentWindowsTempStore.caks").toAbsolutePath().normalize().toString());
		if (!jsonReqFile.exists() || args[0] == null) {
			return;
		}

		Path targetDir = Paths.get(".").toAbsolutePath().normalize();
		try {

			File runningFile = new File(
					Paths.get("agenthome", "tmp", "running").toAbsolutePath().normalize().toString());
			// The marker makes this run a no-op that consumes it, so this run is skipped and the
			// next one proceeds.
			if (runningFile.exists()) {
				runningFile.delete();
				return;
			}

			String pid = args[0];
			String javaPath = args[1];
			StringBuffer jvmArgs = new StringBuffer();

			// Arguments from index 2 on are joined with a space before each one, so
			// {"-Xmx1g","-Dx=y"} gives " -Xmx1g -Dx=y".
			for (int i = 2; i < args.length; i++) {
				jvmArgs.append(" ");
				jvmArgs.append(args[i]);
			}

			/*
			 * kill process if it is still running
			 */
			if (pid != null && isProcessIdRunning(pid)) {
				// Agent is still running, so forcefully stop the process
				PATCHER_LOGGER.log(Level.SEVERE, PATCHER_LOGGER_PREFIX
						+ "Found a running instance of Connectivity Agent. Force stopping the process with id:" + pid);
				stopProcessId(pid);
				// After the kill command the process is polled up to three times, ten seconds
				// apart. If the loop runs all three attempts, the exception aborts the run before
				// any file is moved.
				int numberOfAttempts = 0;
				int maxNumberOfAttempts = 3;
				while (isProcessIdRunning(pid) && numberOfAttempts < maxNumberOfAttempts) {
					numberOfAttempts++;
					PATCHER_LOGGER.log(Level.SEVERE, PATCHER_LOGGER_PREFIX + "Waiting for Agent Process to die");
					sleep(10000);
				}
				if (numberOfAttempts == maxNumberOfAttempts) {
					throw new Exception("Max attempt exceeded to stop/kill agent process");
				}
			}

			// A fixed 50-second pause comes before any file is moved, even when the process had
			// already exited.
			sleep(50000);

			PATCHER_LOGGER.log(Level.SEVERE, PATCHER_LOGGER_PREFIX
					+ "Connectivity Agent stopped successfully for an upgrade. Initiating agent upgrade");

			performWindowsUpgrade(targetDir);
			startUpgradedAgent(javaPath, jvmArgs.toString());

		} catch (Exception e) {

			// Any failure ends here and is logged, not rethrown, and the agent is not restarted.
			// This covers the stop limit, a failed move, or a failed start command.
			PATCHER_LOGGER.log(Level.SEVERE,
					PATCHER_LOGGER_PREFIX + "Failed to upgrade agent.....Stop Agent Manually and Upgrade Agent",
					e.getMessage());
		}

	}

	/**
	 * Interruptions are swallowed, so a sleep may end early without any notice.
	 */
	private static void sleep(long ms) {
		try {
			Thread.currentThread().sleep(ms);
		} catch (Exception e) {
			// Do nothing
		}
	}

	/**
	 * Runs tasklist filtered by the id and returns true if any output line contains the id with a
	 * space on each side. The spaces match the PID column rather than a longer number that
	 * contains the id. The command is built only when os.name contains "win".
	 */
	private static boolean isProcessIdRunning(final String pid) throws Exception {

		String OS = System.getProperty("os.name").toLowerCase();
		String command = null;
		if (OS.indexOf("win") >= 0) {
			command = TASKLISTCMD + pid + "\"";
		}
		Runtime rt = Runtime.getRuntime();
		Process pr = rt.exec(command);

		InputStreamReader isReader = new InputStreamReader(pr.getInputStream());
		BufferedReader bReader = new BufferedReader(isReader);
		String strLine = null;
		boolean isRunning = false;

		while ((strLine = bReader.readLine()) != null) {
			if (strLine.contains(" " + pid + " ")) {
				isRunning = true;
			}
		}

		bReader.close();
		return (isRunning);
	}

	/**
	 * Issues TaskKill /F without waiting for it to finish; the caller polls isProcessIdRunning to
	 * see whether the process has ended.
	 */
	private static void stopProcessId(final String pid) throws Exception {
		String cmd = String.format(TASKKILLCMD + pid);
		Runtime.getRuntime().exec(cmd);
		PATCHER_LOGGER.log(Level.SEVERE, PATCHER_LOGGER_PREFIX + "Executed kill command for Agent Process");
	}

	private static void startUpgradedAgent(String javaPath, String jvmArgs) throws Exception {

		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
		runtimeMxBean.getInputArguments();
		// Launches the jar from the working directory as a child process and returns without
		// waiting. For example, "java" and " -Xmx1g" give "java  -Xmx1g -jar
		// connectivityagent.jar".
		String cmd = javaPath + " " + jvmArgs + " -jar  " + "connectivityagent.jar";
		Runtime.getRuntime().exec(cmd);

	}

	/**
	 * Each current item must go into the backup before its ".new" copy can take the freed name.
	 * Only the lib step moves the old copy back if the second move fails. The other steps rethrow
	 * without undoing the moves already made. The method returns true only after all six moves
	 * succeed.
	 */
	static boolean performWindowsUpgrade(Path targetDir) throws IOException {

		System.out.println("Newer version of Agent found on OIC. Upgrading Windows Agent...");
		PATCHER_LOGGER.log(Level.INFO, PATCHER_LOGGER_PREFIX + "Upgrading Connectivity Agent for windows...");

		String localBuildLabel = readLocalBuildLabel();
		// The backup directory is named after the installed build label, so a rerun for the same
		// label clears that label's earlier backup first.
		Path labelDir = targetDir.resolve(Paths.get("agenthome", "backups", localBuildLabel));
		deleteLabelDir(labelDir);
		Files.createDirectories(labelDir);
		try {
			Files.move(targetDir.resolve(Paths.get("agenthome", "lib")),
					targetDir.resolve(Paths.get("agenthome", "backups", localBuildLabel, "lib.old")),
					StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw e;
		}

		try {
			Files.move(targetDir.resolve(Paths.get("agenthome", "lib.new")),
					targetDir.resolve(Paths.get("agenthome", "lib")), StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			Files.move(targetDir.resolve(Paths.get("agenthome", "backups", localBuildLabel, "lib.old")),
					targetDir.resolve(Paths.get("agenthome", "lib")), StandardCopyOption.ATOMIC_MOVE);
			throw e;
		}

		try {
			Files.move(targetDir.resolve(Paths.get("connectivityagent.jar")),
					targetDir.resolve(Paths.get("agenthome", "backups", localBuildLabel, "connectivityagent.jar.old")),
					StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw e;
		}

		try {
			Files.move(targetDir.resolve(Paths.get("connectivityagent.jar.new")),
					targetDir.resolve(Paths.get("connectivityagent.jar")), StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw e;
		}

		Files.move(targetDir.resolve(Paths.get("agenthome", "version")),
				targetDir.resolve(Paths.get("agenthome", "backups", localBuildLabel, "version.old")),
				StandardCopyOption.ATOMIC_MOVE);
		Files.move(targetDir.resolve(Paths.get("agenthome", "version.new")),
				targetDir.resolve(Paths.get("agenthome", "version")), StandardCopyOption.ATOMIC_MOVE);
		// Cleanup runs on a separate thread and spares the backup made for this label.
		cleanupAfterUpgrade(localBuildLabel);

		return true;

	}

	/**
	 * Returns the first line of agenthome/version, or "0" when that file is absent or unreadable;
	 * backups then go to agenthome/backups/0.
	 */
	static String readLocalBuildLabel() {
		String version = "0";
		Path versionPath = Paths.get("agenthome", "version").toAbsolutePath().normalize();
		if (Files.exists(versionPath)) {
			try (Scanner scanner = new Scanner(versionPath);) {
				version = scanner.nextLine();
			} catch (IOException e) {
				PATCHER_LOGGER.log(Level.WARNING,
						"Failed to obtain build label for the installed Connectivity Agent.", e);
			}
		}
		return version;
	}

	/**
	 * deleteIfExists removes only a file or an empty directory. A non-empty directory is walked
	 * depth first: files are deleted, then each directory once its contents are gone. Errors from
	 * the walk propagate to the caller.
	 */
	private static void deleteLabelDir(Path labelDir) throws IOException {
		try {
			Files.deleteIfExists(labelDir);
		} catch (DirectoryNotEmptyException e) {
			PATCHER_LOGGER.log(Level.WARNING,
					PATCHER_LOGGER_PREFIX + "Non empty backup directory {0} exists...Deleting backup directory", labelDir);
			Files.walkFileTree(labelDir, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					Files.delete(file);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
					Files.delete(dir);
					return FileVisitResult.CONTINUE;
				}
			});
		}
	}

	/**
	 * The new thread is not a daemon, so the JVM waits for this cleanup to finish before it exits.
	 */
	private static void cleanupAfterUpgrade(final String localBuildLabel) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				try {

					cleanBackupDir(Paths.get("agenthome", "backups"), localBuildLabel);

				} catch (Exception e) {
					PATCHER_LOGGER.log(Level.INFO, PATCHER_LOGGER_PREFIX
							+ "Attempted cleanup of older upgrade backups. Failure caused due to {0}. It will be retried during next upgrade cycle.",
							e.getMessage());
				}
			}
		});
		t.start();

	}

	private static void cleanBackupDir(final Path backupDir, final String toSkip) throws IOException {

		// Matching is by substring of the whole path, so label "12" also spares "backups/120".
		long count = Files.list(backupDir).filter(path -> Files.isDirectory(path))
				.filter(p -> !p.toString().contains(toSkip)).count();

		if (count > 0) {
			Files.list(backupDir).filter(path -> Files.isDirectory(path)).filter(p -> !p.toString().contains(toSkip))
					.forEach((p) -> deleteLabelDir(p, true));
		}
	}

	/**
	 * Waits ten seconds before each directory, so cleanup time grows with the number of old
	 * backups. It acts only when isBKPDel is true. Unlike the other overload it does not throw:
	 * walk failures are logged and other I/O errors are ignored, which lets it run inside forEach.
	 */
	private static void deleteLabelDir(Path labelDir, boolean isBKPDel) {
		try {
			Thread.currentThread().sleep(10000);
		} catch (InterruptedException e) {
			PATCHER_LOGGER.log(Level.INFO, PATCHER_LOGGER_PREFIX + "backup sleep thread failed", e.getMessage());
		}
		if (isBKPDel) {
			try {
				Files.deleteIfExists(labelDir);
			} catch (DirectoryNotEmptyException e) {
				try {
					Files.walkFileTree(labelDir, new SimpleFileVisitor<Path>() {
						@Override
						public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
							Files.delete(file);
							return FileVisitResult.CONTINUE;
						}

						@Override
						public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
							Files.delete(dir);
							return FileVisitResult.CONTINUE;
						}
					});
				} catch (IOException e1) {
					PATCHER_LOGGER.log(Level.INFO, PATCHER_LOGGER_PREFIX
							+ "Attempted cleanup of older upgrade backups. Failure caused due to {0}. It will be retried during next upgrade cycle.",
							e1.getMessage());
				}
			} catch (IOException e) {
			}
		}
	}
}
