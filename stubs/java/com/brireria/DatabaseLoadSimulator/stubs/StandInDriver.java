/*
 * Stand-in for the Oracle Database and SQL Server servers, which cannot be had on this machine.
 * It is no vendor's driver: it accepts jdbc:oracle: and jdbc:sqlserver: URLs and hands the work on
 * to H2, in its Oracle or MSSQLServer mode, in the file ~/database-load-simulator-oracle.mv.db or
 * ~/database-load-simulator-sqlserver.mv.db. It carries out itself the three statements that H2
 * has no counterpart for; everything else goes to H2 untouched.
 */
package com.brireria.DatabaseLoadSimulator.stubs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Driver for jdbc:oracle: and jdbc:sqlserver: URLs that runs the statements on H2.
 */
public class StandInDriver implements Driver {
	
	/**
	 * Oracle's way to drop a table that may be missing: the statement runs and its error is ignored.
	 */
	private static final Pattern IGNORE_ERRORS = Pattern.compile("begin execute immediate '(.*)'; exception when others then null; end;", Pattern.CASE_INSENSITIVE);
	/**
	 * SQL Server's way to drop a table that may be missing: the statement runs only when the table exists.
	 */
	private static final Pattern IF_TABLE_EXISTS = Pattern.compile("IF OBJECT_ID\\('\\w*\\.\\.(\\w+)'\\) IS NOT NULL (.*)", Pattern.CASE_INSENSITIVE);
	/**
	 * A SQL Server session setting without a counterpart in H2: accepted, with no effect.
	 */
	private static final Pattern DEADLOCK_PRIORITY = Pattern.compile("SET DEADLOCK_PRIORITY \\w+", Pattern.CASE_INSENSITIVE);
	
	static {
		try {
			DriverManager.registerDriver(new StandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
	
	public boolean acceptsURL(String url) {
		return url.startsWith("jdbc:oracle:") || url.startsWith("jdbc:sqlserver:");
	}
	
	/**
	 * Opens the H2 database of the URL's kind; all connections of one kind share it.
	 */
	public Connection connect(String url, Properties info) throws SQLException {
		if(!acceptsURL(url)) return null;
		Connection h2 = DriverManager.getConnection(url.startsWith("jdbc:oracle:") ? "jdbc:h2:~/database-load-simulator-oracle;MODE=Oracle" : "jdbc:h2:~/database-load-simulator-sqlserver;MODE=MSSQLServer");
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Connection.class}, (proxy, method, args) -> {
			Object result = invoke(h2, method, args);
			return method.getName().equals("createStatement") ? statement(h2, (Statement) result) : result;
		});
	}
	
	/**
	 * Wraps an H2 statement so that executeUpdate carries out the three forms that H2 lacks.
	 */
	private static Statement statement(Connection h2, Statement target) {
		return (Statement) Proxy.newProxyInstance(StandInDriver.class.getClassLoader(), new Class<?>[]{Statement.class}, (proxy, method, args) -> {
			// Only single-argument executeUpdate is rewritten here. Through execute, these forms
			// reach H2 unchanged, whereas the real servers run them.
			if(method.getName().equals("executeUpdate") && args.length == 1){
				String sql = (String) args[0];
				Matcher matcher = IGNORE_ERRORS.matcher(sql);
				if(matcher.matches()){
					try {
						target.executeUpdate(matcher.group(1));
					} catch (SQLException e) {
					}
					return 0;
				}
				matcher = IF_TABLE_EXISTS.matcher(sql);
				if(matcher.matches()){
					try (ResultSet tables = h2.getMetaData().getTables(null, h2.getSchema(), matcher.group(1).toUpperCase(), null)) {
						return tables.next() ? target.executeUpdate(matcher.group(2)) : 0;
					}
				}
				// Accepted with no effect here, unlike SQL Server, where it sets how readily the
				// session is picked as a deadlock victim.
				if(DEADLOCK_PRIORITY.matcher(sql).matches()) return 0;
			}
			return invoke(target, method, args);
		});
	}
	
	private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
	
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}
	
	public int getMajorVersion() {
		return 1;
	}
	
	public int getMinorVersion() {
		return 0;
	}
	
	public boolean jdbcCompliant() {
		return false;
	}
	
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
