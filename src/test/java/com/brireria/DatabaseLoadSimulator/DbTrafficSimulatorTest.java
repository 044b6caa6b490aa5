package com.brireria.DatabaseLoadSimulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the simulator as its own process, as its users start it, and checks what it prints and
 * what it leaves in the database. The Oracle and SQL Server URLs are served by the stand-in in stubs/.
 */
public class DbTrafficSimulatorTest {
	
	private static final String POSTGRESQL = System.getenv().getOrDefault("POSTGRESQL_URL", "jdbc:postgresql://localhost:5432/loadtest?user=loadtest&password=secret");
	private static final String MYSQL = System.getenv().getOrDefault("MYSQL_URL", "jdbc:mysql://localhost:3306/loadtest?user=loadtest&password=secret");
	private static final String STARTED = "Simulator started succesfully.";
	
	private Process process;
	private Thread reader;
	/**
	 * What the running simulator has printed so far.
	 */
	private final StringBuffer output = new StringBuffer();
	
	/**
	 * Starts the simulator with the built classes and the drivers; SIGINT is let through even when
	 * the tests run in the background.
	 */
	private Process start(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("env", "--default-signal=INT", "java", "-cp", System.getProperty("java.class.path"), DbTrafficSimulator.class.getName()));
		command.addAll(List.of(args));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// The output is drained at once so the child never blocks on a full pipe. The buffer is
		// shared with the test thread, which is why it is a StringBuffer.
		reader = new Thread(() -> lines.lines().forEach(line -> output.append(line).append('\n')));
		reader.start();
		return process;
	}
	
	/**
	 * Runs the simulator until it ends by itself and returns what it printed.
	 */
	private String run(String... args) throws Exception {
		// Cleared so that each call sees only its own run's output.
		output.setLength(0);
		assertTrue(start(args).waitFor(60, TimeUnit.SECONDS));
		// Lets the reader take the last lines after the process exits.
		reader.join();
		return output.toString();
	}
	
	private void await(String text) throws InterruptedException {
		// Polls for at most 300 × 100 ms, so 30 s.
		for(int i=0;i<300 && !output.toString().contains(text);i++) Thread.sleep(100);
		assertTrue(output.toString().contains(text), output.toString());
	}
	
	@AfterEach
	void stop() {
		// Forcibly, so that a failed assertion leaves no simulator holding connections.
		if(process != null) process.destroyForcibly();
	}
	
	@Test
	void missingArgumentsPrintUsage() throws Exception {
		// Neither no arguments nor only a URL and a thread count is enough to start.
		for(String[] args : new String[][]{{}, {POSTGRESQL, "5"}}){
			String printed = run(args);
			assertTrue(printed.startsWith("Example Labs Database Load Simulator v1.0.2."), printed);
			assertTrue(printed.contains("You have to specify parameters: \"[JDBC connection string]\" [threads number]"), printed);
			assertTrue(printed.contains("In example: \"jdbc:mysql://"), printed);
			assertFalse(printed.contains("Exception"), printed);
		}
	}
	
	@Test
	void unsupportedTypeIsReportedOnce() throws Exception {
		String printed = run("jdbc:sqlite:x.db", "3", "1000", "100");
		// A limit of -1 keeps trailing empty pieces, so the pieces minus one count every
		// occurrence, even one at the very end.
		assertEquals(1, printed.split("Not supported or not valid JDBC string.", -1).length - 1, printed);
		assertFalse(printed.contains(STARTED), printed);
	}
	
	@Test
	void failedConnectionStartsNoThread() throws Exception {
		String printed = run("jdbc:postgresql://localhost:5432/no_such_database?user=loadtest&password=secret", "2", "100", "5");
		assertTrue(printed.contains("org.postgresql.util.PSQLException"), printed);
		assertFalse(printed.contains(STARTED), printed);
	}
	
	@Test
	void postgresqlLoad() throws Exception {
		load(POSTGRESQL);
	}
	
	@Test
	void mysqlLoad() throws Exception {
		load(MYSQL);
	}
	
	@Test
	void oracleLoad() throws Exception {
		load("jdbc:oracle:thin:@localhost:1521:XE");
	}
	
	@Test
	void sqlServerLoad() throws Exception {
		load("jdbc:sqlserver://localhost:1433;databaseName=load;user=sa;password=secret;");
	}
	
	/**
	 * Leaves a test1 of another shape, runs three threads for a few seconds, and checks that the
	 * tables were recreated and filled.
	 */
	private void load(String url) throws Exception {
		try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
			statement.executeUpdate("drop table if exists rel");
			statement.executeUpdate("drop table if exists test1");
			// With a test1 missing its columns, the select after the run fails unless the
			// simulator recreated the table.
			statement.executeUpdate("create table test1(other varchar(10))");
		}
		start(url, "3", "100", "5");
		await(STARTED);
		Thread.sleep(3000);
		assertTrue(process.isAlive(), output.toString());
		process.destroy();
		// The tables are checked only once the process has ended.
		process.waitFor();
		try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
			statement.executeQuery("select id1, name1, float_value1 from test1").close();
			for(String table : new String[]{"test1", "test2", "rel"}){
				ResultSet rows = statement.executeQuery("select count(*) from " + table);
				rows.next();
				assertTrue(rows.getInt(1) > 0, table);
			}
		}
	}
	
	/**
	 * A failed transaction is followed by the pause too. With rel gone and test1 full every pass
	 * fails, and a thread that retried at once would try hundreds of test1 rows: the rows are rolled
	 * back, but not the serial column's sequence, which counts them.
	 */
	@Test
	void failedTransactionsArePaused() throws Exception {
		start(POSTGRESQL, "1", "1000", "5");
		await(STARTED);
		try (Connection connection = DriverManager.getConnection(POSTGRESQL); Statement statement = connection.createStatement()) {
			statement.executeUpdate("drop table rel");
			statement.executeUpdate("alter table test1 add column attempt serial");
			// An explicit 0 for attempt bypasses the sequence, so only the simulator's own inserts
			// advance it.
			statement.executeUpdate("insert into test1(id1, attempt) select id, 0 from generate_series(1, 100000) id on conflict do nothing");
			Thread.sleep(2500);
			ResultSet rows = statement.executeQuery("select last_value from test1_attempt_seq");
			rows.next();
			// Fewer than 20 attempts in 2.5 s.
			assertTrue(rows.getInt(1) < 20, rows.getInt(1) + " rows");
		}
	}
	
	@Test
	void ctrlCAsksBeforeClosing() throws Exception {
		start(POSTGRESQL, "2", "100", "5");
		await(STARTED);
		answer("x");
		await("Not supported choice. Type Y or N and press enter when prompted.");
		answer("N");
		assertFalse(process.waitFor(1, TimeUnit.SECONDS));
		// The answer() call cleared the output, so this shows that N was accepted.
		assertFalse(output.toString().contains("Not supported"), output.toString());
		answer("Y");
		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
	}
	
	/**
	 * Sends Ctrl+C to the simulator and types the choice when it asks.
	 */
	private void answer(String choice) throws Exception {
		output.setLength(0);
		new ProcessBuilder("kill", "-INT", Long.toString(process.pid())).start().waitFor();
		await("Are you sure that you want to close the simulator? Y/N");
		// Not closed, since closing would end the simulator's input for the next answer.
		Writer input = new OutputStreamWriter(process.getOutputStream());
		input.write(choice + "\n");
		input.flush();
	}
}
