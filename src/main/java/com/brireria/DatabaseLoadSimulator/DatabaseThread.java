/*
 * Runs one simulated database client per thread against three tables: test1, test2 and the link
 * table rel. The constructor calls connect, which opens a JDBC connection and prepares two
 * statements; only if connect succeeds does it start the thread. Because connect runs inside the
 * constructor and main constructs threads in index order, thread 0 has dropped and recreated the
 * tables before any later thread is even built. The run loop then repeats a randomly chosen
 * insert, update or delete transaction, ending each with a commit, or a rollback on SQLException,
 * and then a sleep. All threads share the static counters id1 and id2, which hand out primary keys
 * for test1 and test2.
 */
package com.brireria.DatabaseLoadSimulator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import oracle.jdbc.OracleDriver;

/**
 * This is database thread class which specifies actions of one thread.
 */
public class DatabaseThread extends Thread{
	
	/**
	 * Milliseconds passed to Thread.sleep after every transaction, whether it committed or rolled
	 * back.
	 */
	private int sleepTime;
	/**
	 * Upper bound for the per-transaction count n, drawn in run as nextInt(operationsNumber)+1;
	 * for example, 100 gives n from 1 to 100. It must be positive, since nextInt rejects zero or
	 * less with an exception that the SQLException handler does not catch.
	 */
	private int operationsNumber;
	/**
	 * One of "postgresql", "oracle", "mysql" or "sqlserver". It picks the driver branch in
	 * connect, and in run it decides whether trailing semicolons are stripped (oracle) and whether
	 * an explicit transaction is opened (sqlserver).
	 */
	private String databaseType;
	private Connection connection = null;
	/**
	 * sql1 carries most queries plus the commit and rollback. sql2 runs the other half of each
	 * nested query/update pair. Executing a new statement on a JDBC Statement closes the result
	 * set it already produced, so the set being iterated and the statements run inside the loop
	 * use different Statements.
	 */
	private Statement sql1 = null;
	private Statement sql2 = null;
	private ResultSet result1;
	private ResultSet result2 = null;
	/**
	 * Simulator must know which id values used. Each id is taken under the class lock, so no two
	 * threads get the same one.
	 */
	public static volatile int id1 = 1;
	/**
	 * Next key to hand out for test2. Like id1, it only grows, so keys deleted later leave gaps.
	 * run reads id1 without the lock only as an upper bound for picking random existing keys.
	 */
	public static volatile int id2 = 1;
	
	/**
	 * Constructor for initializing thread.
	 * @param databaseType Type of database
	 * @param conectionString String which is used to connect to database.
	 * @param pause Sleep time between transactions.
	 * @param operations Max operations in one transaction.
	 * @param threadNumber Give information whether this thread is main thread.
	 */
	DatabaseThread(String databaseType, String conectionString, int pause, int operations, int threadNumber){
		sleepTime = pause;
		operationsNumber = operations;
		this.databaseType = databaseType;
		
		// connect runs on the caller's thread, so it finishes, including thread 0's table setup,
		// before this constructor returns. A thread whose connect fails is never started.
		if(connect(conectionString, threadNumber))
		{
			if(threadNumber == 0) 
				System.out.println("Simulator started succesfully.");
			this.start();
		}
		else if(connection != null){
			// A thread that is never started closes the connection it opened.
			try{
				connection.close();
			}catch(SQLException e){}
		}
	}
	
	/**
	 * Connect to database and prepare tables which are used in simulation.
	 * @param conectionString String which is used to connect to database.
	 * @param threadNumber Gives information whether this thread is main thread and is responsible for creating and droping tables.
	 * @return True by successful connection. False if connection failed.
	 */
	private boolean connect(String conectionString, int threadNumber) {
		// Each supported type follows the same steps: load the driver, open the connection, create
		// sql1 and sql2, let thread 0 rebuild the tables, and then switch off autocommit. SQL
		// Server keeps autocommit on and relies on the explicit transactions opened in run. Any
		// exception is printed and reported as false.
		if(databaseType.equals("postgresql")){
			try {
				Class.forName("org.postgresql.Driver").newInstance();
				this.connection = DriverManager.getConnection(conectionString);
				
				sql1 = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
				sql2 = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
				
				// Only thread 0 resets the schema; the other threads assume the tables already
				// exist.
				if(threadNumber == 0){
					// rel is dropped first because its foreign keys reference test1 and test2, so
					// those two cannot be dropped while rel still exists.
					sql1.executeUpdate("drop table if exists rel;");
					sql1.executeUpdate("drop table if exists test1;");
					sql1.executeUpdate("drop table if exists test2;");
					sql1.executeUpdate("create table test1(id1 int primary key,name1 varchar(40),float_value1 float);");
					sql1.executeUpdate("create table test2(id2 int primary key,name2 varchar(40),float_value2 float);");
					sql1.executeUpdate("create table rel(id_test1 int references test1(id1),id_test2 int references test2(id2));");
				}
				// The tables are committed above; from here each pass is one transaction.
				connection.setAutoCommit(false);
			}catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		else if(databaseType.equals("oracle")){
			try {
				DriverManager.registerDriver(new OracleDriver());
				this.connection = DriverManager.getConnection(conectionString);
				
				sql1 = connection.createStatement();
				sql2 = connection.createStatement();
				
				if(threadNumber == 0){
					// Each drop is wrapped in a PL/SQL block whose handler swallows every error,
					// so a table that does not exist yet does not abort setup. The Oracle
					// statements here carry no trailing semicolon.
					sql1.executeUpdate("begin execute immediate 'drop table rel'; exception when others then null; end;");
					sql1.executeUpdate("begin execute immediate 'drop table test1'; exception when others then null; end;");
					sql1.executeUpdate("begin execute immediate 'drop table test2'; exception when others then null; end;");
					sql1.executeUpdate("create table test1(id1 int primary key,name1 varchar(40),float_value1 float)");
					sql1.executeUpdate("create table test2(id2 int primary key,name2 varchar(40),float_value2 float)");
					sql1.executeUpdate("create table rel(id_test1 int,id_test2 int," +
							"CONSTRAINT fk_id1 FOREIGN KEY (id_test1) REFERENCES test1(id1)," +
							"CONSTRAINT fk_id2 FOREIGN KEY (id_test2) REFERENCES test2(id2))");
				}
				connection.setAutoCommit(false);
			}catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		else if(databaseType.equals("mysql")){
			try {
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				this.connection = DriverManager.getConnection(conectionString);
				
				sql1 = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
				sql2 = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

				if(threadNumber == 0){
					sql1.executeUpdate("drop table if exists rel;");
					sql1.executeUpdate("drop table if exists test1;");
					sql1.executeUpdate("drop table if exists test2;");
					sql1.executeUpdate("create table test1(id1 int primary key,name1 varchar(40),float_value1 float);");
					sql1.executeUpdate("create table test2(id2 int primary key,name2 varchar(40),float_value2 float);");
					sql1.executeUpdate("create table rel(id_test1 int,id_test2 int,CONSTRAINT fk_id1 FOREIGN KEY(id_test1) REFERENCES test1(id1),CONSTRAINT fk_id2 FOREIGN KEY(id_test2) REFERENCES test2(id2));");
				}
				connection.setAutoCommit(false);
			}catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}		
		else if(databaseType.equals("sqlserver")){
			try {
				// Autocommit is left on for this type, which is why run sends "Begin Transaction"
				// before each SQL Server transaction.
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
				this.connection = DriverManager.getConnection(conectionString);
				sql1 = connection.createStatement();
				sql2 = connection.createStatement();
				
				int index = 0;
				
				String database = conectionString.substring(index=conectionString.indexOf("databaseName=", 0)+13, conectionString.indexOf(";", index));
				
				if(threadNumber == 0){
					// OBJECT_ID on "database..rel" is non-null only when the table exists, so DROP
					// runs only then. The same pattern follows for test1 and test2.
					sql1.executeUpdate(new StringBuffer().append("IF OBJECT_ID('").append(database).append("..rel') IS NOT NULL DROP TABLE rel").toString());
					sql1.executeUpdate(new StringBuffer().append("IF OBJECT_ID('").append(database).append("..test1') IS NOT NULL DROP TABLE test1").toString());
					sql1.executeUpdate(new StringBuffer().append("IF OBJECT_ID('").append(database).append("..test2') IS NOT NULL DROP TABLE test2").toString());
					sql1.executeUpdate("create table test1(id1 int primary key,name1 varchar(40),float_value1 float);");
					sql1.executeUpdate("create table test2(id2 int primary key,name2 varchar(40),float_value2 float);");
					sql1.executeUpdate("create table rel(id_test1 int,id_test2 int,CONSTRAINT fk_id1 FOREIGN KEY(id_test1) REFERENCES test1(id1),CONSTRAINT fk_id2 FOREIGN KEY(id_test2) REFERENCES test2(id2));");
					// This is a session setting, so it affects only thread 0's connection.
					sql1.executeUpdate("SET DEADLOCK_PRIORITY HIGH");
				}			
			}catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		else{
			// For an unknown type, every thread returns false, but only thread 0 prints the
			// message, so it appears once.
			if(threadNumber == 0) System.out.println("Not supported or not valid JDBC string.");
			return false;
		}
		
		return true;
	}

	/**
	 * Main loop. Generates queries randomly.
	 */
	public void run(){
		int i = 0;
		int n = 0;
		int stringLength = 0;
		int typeOfOperation = 0;
		int id1_tmp = 0;
		int id2_tmp = 0;
		String name = null;
		String statement = null;
		char[] randomChars = null;
		float floatValue = 0;
		Random r = new Random();
		
		while (true){
			// A new n is drawn for each transaction. The insert case adds n test1 rows, each with
			// n test2 rows and n rel rows; n = 3 gives 3 + 9 + 9 = 15 inserts in one transaction.
			n = r.nextInt(this.operationsNumber)+1;
			try{
				// typeOfOperation starts at 0, so each thread's first transaction is always an
				// insert; later passes choose at random.
				switch(typeOfOperation){
					case 0:
						//insert
						if(databaseType.equals("sqlserver")){
							// SQL Server needs an explicit transaction for the closing commit to
							// apply to. The other connections have autocommit off, so a plain
							// commit closes their transaction.
							sql1.executeUpdate("Begin Transaction");
						}
						for(int j=0;j<n;j++){
							//insert into table test1
							stringLength = r.nextInt(40)+1;
						    randomChars = new char[stringLength];
						    for(int k=0;k<stringLength;k++){
						        randomChars[k] = (char) (r.nextInt(26) + 'a');
						    }
						    name = String.valueOf(randomChars);	
						    floatValue = r.nextFloat()*n;
						    // The read and increment happen under the class lock; volatile alone
						    // would not make id1++ atomic across threads.
						    synchronized(DatabaseThread.class){ id1_tmp = id1++; }
						    statement = new StringBuffer().append("insert into test1(id1,name1,float_value1) values(").append(Integer.toString(id1_tmp)).append(",'").append(name).append("',").append(Float.toString(floatValue)).append(");").toString();
						    
						    // Every statement is built ending in ';'. The Oracle driver gets it
						    // without that character, so the last char is cut off.
						    if(this.databaseType.equals("oracle")){
								statement = statement.substring(0, statement.length()-1);
							}
						    
						    sql1.executeUpdate(statement);
						    
						    //insert into table test2 and rel
						    for(int k=0;k<n;k++){
						    	stringLength = r.nextInt(40)+1;
							    randomChars = new char[stringLength];
							    for(int l=0;l<stringLength;l++){
							        randomChars[l] = (char) (r.nextInt(26) + 'a');
							    }
							    name = String.valueOf(randomChars);
							    floatValue = r.nextFloat()*n;
							    synchronized(DatabaseThread.class){ id2_tmp = id2++; }
							    statement = new StringBuffer().append("insert into test2(id2,name2,float_value2) values(").append(Integer.toString(id2_tmp)).append(",'").append(name).append("'").append(",").append(Float.toString(floatValue)).append(");").toString();
							    
							    if(this.databaseType.equals("oracle")){
									statement = statement.substring(0, statement.length()-1);
								}
							    
							    sql1.executeUpdate(statement);
							    
							    statement = new StringBuffer().append("insert into rel(id_test1,id_test2) values(").append(Integer.toString(id1_tmp)).append(",").append(Integer.toString(id2_tmp)).append(");").toString();
							    
							    if(this.databaseType.equals("oracle")){
									statement = statement.substring(0, statement.length()-1);
								}
							    
							    sql1.executeUpdate(statement);
						    }
						}
						
						// The commit is sent as plain SQL through sql1, which ends the transaction
						// begun by Begin Transaction or by autocommit being off.
						if(databaseType.equals("oracle")){
							sql1.executeUpdate("commit");
						}
						else{
							sql1.executeUpdate("commit;");
						}
						break;
						
					case 1:
						//update
						if(databaseType.equals("sqlserver")){
							sql1.executeUpdate("Begin Transaction");
						}
						boolean rowUpdated = false;
						// Each of the n picks snapshots id1 and draws a start key i from 1 to that
						// snapshot.
						for(int j=0;j<n && id1!=0;j++){
							//choose randomly ids from test1 and update them and further decide did after update all ids were deleted
							id1_tmp = id1;
							i = r.nextInt(id1_tmp)+1;
							// Scans keys i through the snapshot, updating every test1 row that
							// still exists and all test2 rows linked to it through rel. For
							// example, id1 = 5 and i = 3 checks keys 3, 4 and 5.
							for(int k=i;k<=id1_tmp;k++){
								
								statement = new StringBuffer().append("select id1 from test1 where id1=").append(Integer.toString(k)).append(";").toString();
								if(this.databaseType.equals("oracle")){
									statement = statement.substring(0, statement.length()-1);
								}
								result1 = sql1.executeQuery(statement);
								
								if(result1.next()){
									stringLength = r.nextInt(40)+1;
								    randomChars = new char[stringLength];
								    for(int l=0;l<stringLength;l++){
								        randomChars[l] = (char) (r.nextInt(26) + 'a');
								    }
								    name = String.valueOf(randomChars);	
								    floatValue = r.nextFloat()*n;
								    statement = new StringBuffer().append("update test1 set name1='").append(name).append("',float_value1=").append(Float.toString(floatValue)).append(" where id1=").append(Integer.toString(k)).append(";").toString();
								    
								    if(this.databaseType.equals("oracle")){
										statement = statement.substring(0, statement.length()-1);
									}
								    
								    sql1.executeUpdate(statement);
								    
								    statement = new StringBuffer().append("select id_test2 from rel where id_test1=").append(Integer.toString(k)).append(";").toString();
								    if(this.databaseType.equals("oracle")){
										statement = statement.substring(0, statement.length()-1);
									}
								    // The linked test2 ids come from sql2, and the updates go
								    // through sql1.
								    result2 = sql2.executeQuery(statement);
								    while(result2.next()){
								    	stringLength = r.nextInt(40)+1;
									    randomChars = new char[stringLength];
									    for(int l=0;l<stringLength;l++){
									        randomChars[l] = (char) (r.nextInt(26) + 'a');
									    }
									    name = String.valueOf(randomChars);	
									    floatValue = r.nextFloat()*n;
									    statement = new StringBuffer().append("update test2 set name2='").append(name).append("',float_value2=").append(Float.toString(floatValue)).append(" where id2=").append(Integer.toString(result2.getInt(1))).append(";").toString();
									    
									    if(this.databaseType.equals("oracle")){
											statement = statement.substring(0, statement.length()-1);
										}
									    
									    sql1.executeUpdate(statement);
								    }
								    
								    result1.close();
								    result2.close();
								    
								    // Set once any row is updated. It is never reset within this
								    // transaction, so the downward scan runs only while no pick
								    // has found a row yet.
								    rowUpdated = true;
								}
							}
							
							// Nothing was found from i upward, for example because those rows were
							// deleted. The scan therefore walks down from i to 1; i = 3 checks 3,
							// 2, 1.
							if(rowUpdated == false){
								for(int k=i;k>0;k--){
									statement = new StringBuffer().append("select id1 from test1 where id1=").append(Integer.toString(k)).append(";").toString();
									if(this.databaseType.equals("oracle")){
										statement = statement.substring(0, statement.length()-1);
									}
									result1 = sql1.executeQuery(statement);
									
									if(result1.next()){
										stringLength = r.nextInt(40)+1;
									    randomChars = new char[stringLength];
									    for(int l=0;l<stringLength;l++){
									        randomChars[l] = (char) (r.nextInt(26) + 'a');
									    }
									    name = String.valueOf(randomChars);	
									    floatValue = r.nextFloat()*n;
									    statement = new StringBuffer().append("update test1 set name1='").append(name).append("',float_value1=").append(Float.toString(floatValue)).append(" where id1=").append(Integer.toString(k)).append(";").toString();
									    
									    if(this.databaseType.equals("oracle")){
											statement = statement.substring(0, statement.length()-1);
										}
									    
									    sql1.executeUpdate(statement);
									    
									    statement = new StringBuffer().append("select id_test2 from rel where id_test1=").append(Integer.toString(k)).append(";").toString();
									    if(this.databaseType.equals("oracle")){
											statement = statement.substring(0, statement.length()-1);
										}
									    // In this scan the roles swap: linked ids are read through
									    // sql1 and the test2 updates go through sql2.
									    result1 = sql1.executeQuery(statement);
									    while(result1.next()){
									    	stringLength = r.nextInt(40)+1;
										    randomChars = new char[stringLength];
										    for(int l=0;l<stringLength;l++){
										        randomChars[l] = (char) (r.nextInt(26) + 'a');
										    }
										    name = String.valueOf(randomChars);	
										    floatValue = r.nextFloat()*n;
										    statement = new StringBuffer().append("update test2 set name2='").append(name).append("',float_value2=").append(Float.toString(floatValue)).append(" where id2=").append(Integer.toString(result1.getInt(1))).append(";").toString();
										    
										    if(this.databaseType.equals("oracle")){
												statement = statement.substring(0, statement.length()-1);
											}
										    
										    sql2.executeUpdate(statement);
									    }
									    
									    result1.close();
									}
								}
							}
						}
						
						if(databaseType.equals("oracle")){
							sql1.executeUpdate("commit");
						}
						else{
							sql1.executeUpdate("commit;");
						}
						break;
							
					case 2:
						//delete
						if(databaseType.equals("sqlserver")){
							sql1.executeUpdate("Begin Transaction");
						}
						rowUpdated = false;
						// id1 is read once for the whole delete transaction, so every pick draws i
						// from 1 to that snapshot.
						id1_tmp = id1;
						for(int j=0;j<n;j++){
							//choose id from test1, and decide if it first or second table to delete 
							//after delete from one table you have to delete from another against ID
							i = r.nextInt(id1_tmp)+1;
							statement = new StringBuffer().append("select id1 from test1 where id1=").append(Integer.toString(i)).append(";").toString();
							if(this.databaseType.equals("oracle")){
								statement = statement.substring(0, statement.length()-1);
							}
							
							result1 = sql1.executeQuery(statement);
							
							// For each linked test2 id, the code first deletes every rel row with
							// either key, then the test1 row, then the test2 row. Removing rel
							// first keeps the foreign keys satisfied. On later passes the test1
							// delete matches no row. A test1 row with no rel links is left in
							// place.
							if(result1.next()){
								statement = new StringBuffer().append("select id_test2 from rel where id_test1=").append(Integer.toString(i)).append(";").toString();
								if(this.databaseType.equals("oracle")){
									statement = statement.substring(0, statement.length()-1);
								}
								// result2 is iterated from sql1 while the deletes go through sql2,
								// so the open result set is not closed mid-loop.
								result2 = sql1.executeQuery(statement);
								
								while(result2.next()){
								    statement = new StringBuffer().append("delete from rel where id_test1=").append(Integer.toString(i)).append(" or id_test2=").append(Integer.toString(result2.getInt(1))).append(";").toString();
								    if(this.databaseType.equals("oracle")){
										statement = statement.substring(0, statement.length()-1);
									}
								    sql2.executeUpdate(statement);
								    
								    statement = new StringBuffer().append("delete from test1 where id1=").append(Integer.toString(i)).append(";").toString();
								    if(this.databaseType.equals("oracle")){
										statement = statement.substring(0, statement.length()-1);
									}
								    sql2.executeUpdate(statement);
								    
								    statement = new StringBuffer().append("delete from test2 where id2=").append(Integer.toString(result2.getInt(1))).append(";").toString();
								    if(this.databaseType.equals("oracle")){
										statement = statement.substring(0, statement.length()-1);
									}
								    sql2.executeUpdate(statement);
								}
								
								result1.close();
								result2.close();
								
								rowUpdated = true;
							}
							
							// Runs while no pick in this transaction has found a row, and repeats
							// the same lookup and cascade for key i.
							if(rowUpdated == false){
								statement = new StringBuffer().append("select id1 from test1 where id1=").append(Integer.toString(i)).append(";").toString();
								if(this.databaseType.equals("oracle")){
									statement = statement.substring(0, statement.length()-1);
								}
								result1 = sql1.executeQuery(statement);
								if(result1.next()){
									statement = new StringBuffer().append("select id_test2 from rel where id_test1=").append(Integer.toString(i)).append(";").toString();
									if(this.databaseType.equals("oracle")){
										statement = statement.substring(0, statement.length()-1);
									}
									result2 = sql1.executeQuery(statement);
									while(result2.next()){
									    statement = new StringBuffer().append("delete from rel where id_test1=").append(Integer.toString(i)).append(" or id_test2=").append(Integer.toString(result2.getInt(1))).append(";").toString();
									    if(this.databaseType.equals("oracle")){
											statement = statement.substring(0, statement.length()-1);
										}
									    sql2.executeUpdate(statement);
									    
									    statement = new StringBuffer().append("delete from test1 where id1=").append(Integer.toString(i)).append(";").toString();
									    if(this.databaseType.equals("oracle")){
											statement = statement.substring(0, statement.length()-1);
										}
									    sql2.executeUpdate(statement);
									    
									    statement = new StringBuffer().append("delete from test2 where id2=").append(Integer.toString(result2.getInt(1))).append(";").toString();
									    if(this.databaseType.equals("oracle")){
											statement = statement.substring(0, statement.length()-1);
										}
									    sql2.executeUpdate(statement);
									}
									
									result1.close();
									result2.close();
								}
							}
						}
						
						if(databaseType.equals("oracle")){
							sql1.executeUpdate("commit");
						}
						else{
							sql1.executeUpdate("commit;");
						}
						break;
				}
				
			}catch (SQLException e){
				// A failed transaction is rolled back, so none of its statements are committed later.
				try{
					// Sent as plain SQL through sql1. A failure of the rollback itself is ignored,
					// and the loop continues.
					sql1.executeUpdate("rollback");
				}catch (SQLException e1){}
			}
			
			// The pause follows each transaction, whether or not it failed.
			try{
				Thread.sleep(this.sleepTime);
			} catch (InterruptedException e)
			{
				// An interrupt only prints the trace; the loop keeps running.
				e.printStackTrace();
				
			}
			
			// The next operation is 0, 1 or 2 (insert, update, delete), each equally likely.
			typeOfOperation = r.nextInt(3);
		}
	}
}
