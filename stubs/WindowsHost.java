/*
 * Stand-in for the Windows host: starts AgentAutoUpgradeUtility on this machine as if on Windows,
 * so that its tasklist and TaskKill commands reach stubs/cmd and stubs/TaskKill on the PATH.
 * Run by Java's source-file launcher: java -cp target/classes stubs/WindowsHost.java <args...>
 */
public class WindowsHost {

	public static void main(String[] args) throws Exception {
		// The JVM's process launcher reads os.name once, when loaded: load it before os.name changes.
		Class.forName("java.lang.ProcessImpl");
		System.setProperty("os.name", "Windows");
		oracle.cloud.cpi.agent.upgrade.AgentAutoUpgradeUtility.main(args);
	}
}
