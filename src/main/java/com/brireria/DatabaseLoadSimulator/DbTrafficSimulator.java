/*
 * Parses the command-line arguments and installs a Ctrl-C handler that asks for confirmation
 * before exiting. It then constructs the requested number of DatabaseThread instances, passing
 * each its index so that index 0 rebuilds the tables.
 */
package com.brireria.DatabaseLoadSimulator;

import java.util.Scanner;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Main class.
 */
public class DbTrafficSimulator {
	
	/**
	 * Main method
	 * @param args Takes four arguments: JDBC string, number of threads, pause time between transactions, max operations in transactions.
	 */
	public static void main(String[] args) {
		System.out.println("Example Labs Database Load Simulator v1.0.2. Copyright (c) Example Labs. All rights reserved.");
		// On SIGINT, reads one token from standard input. Y or y exits the JVM, N or n lets the
		// simulation continue, and anything else prints a hint.
		SignalHandler handler = new SignalHandler() {

			public void handle(Signal signal) {
				String choiceString = "";
				Scanner in = new Scanner(System.in);
				System.out.println("Are you sure that you want to close the simulator? Y/N");
				try{
					choiceString = in.next();
				}
				catch(Exception e){
				}
				if(choiceString.equals("Y")||choiceString.equals("N")||choiceString.equals("y")||choiceString.equals("n")){
					if(choiceString.equals("Y")||choiceString.equals("y")) System.exit(0);
				}
				else{
					System.out.println("Not supported choice. Type Y or N and press enter when prompted.");
				}
			}
		};
		Signal.handle(new Signal("INT"), handler);
		
		int index1 = 0;
		int index2 = 0;
		String type;
		try{
	
			index1 = args[0].indexOf(':', 0);
			index2 = args[0].indexOf(':', index1+1);
			type = args[0].substring(index1+1,index2);
			
			// Threads are constructed in index order, and each constructor connects before
			// returning.
			for(int i=0;i<Integer.parseInt(args[1]);i++){
				new DatabaseThread(type,args[0],Integer.parseInt(args[2]),Integer.parseInt(args[3]),i);
			}
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			System.out.println("You have to specify parameters: \"[JDBC connection string]\" [threads number] [pause time between transactions (ms)] [operations in one transaction number limit]");
			System.out.println("In example: \"jdbc:mysql://192.168.121.32:3306/mydatabase?user=john&password=topsecret\" 5 1000 100");
		}
		catch(IndexOutOfBoundsException | NumberFormatException e)
		{
			System.out.println("You have to specify parameters: \"[JDBC connection string]\" [threads number] [pause time between transactions (ms)] [operations in one transaction number limit]");
			System.out.println("In example: \"jdbc:mysql://192.168.121.32:3306/mydatabase?user=john&password=topsecret\" 5 1000 100");
		}
	}
}
