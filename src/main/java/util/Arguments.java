package util;

import java.util.BitSet;
import java.util.HashMap;

/**
 * <p>
 * A class for handling command-line parameters.
 * </p>
 */
public class Arguments {
	//
	// constructors
	//

	/**
	 * Creates a new Arguments object from a String[] of
	 * command-line arguments.
	 *
	 * @param args a String array of the command-line arguments
	 */
	public Arguments(String[] args) {
		this.args = args;
		ht = new HashMap();
		// 256 is only an initial size; the BitSet grows when an option character above it is set.
		bs = new BitSet(256);
		parse();
	}
	
	/**
	 * Creates a new Arguments object from a space-delimited String of
	 * arguments.
	 *
	 * @param args a space-delimited String of arguments
	 */
	public Arguments(String args) {
		// Splits on each single space, so runs of spaces give empty tokens, and each one is stored
		// as a positional parameter.
		this(args.split(" "));
	}
	
	/**
	 * Entry point for testing.
	 */
	public static void main(String[] args) {
		new Arguments(args);
	}
	
	//
	// public methods
	//
	
	/**
	 * Returns the unassociated parameter that appeared at the specified
	 * position of the command-line, or <code>null</code>.
	 *
	 * @param i  the position of the parameter to return
	 *
	 * @return  the value of the parameter at the specified position
	 */
	public String get(int i) {
		return (String)(ht.get(String.valueOf(i)));
	}
	
	/**
	 * Returns the value of the specified parameter, or <code>null</code>, if the
	 * paramter was not found.
	 *
	 * @param arg  the name of the paramter (without the '-') whose value is to
	 * be returned
	 *
	 * @return  the value of the parameter, or <code>null</code>
	 */
	public String get(String arg) {
		return (String)(ht.get(arg));
	}
	
	/**
	 * Returns <code>true</code> if the specified option was set on the
	 * command-line.
	 *
	 * @param  c  the single character name of the option (case sensitive)
	 *
	 * @return  <code>true</code> iff the option was set on the command line
	 */
	public boolean get(char c) {
		return bs.get(c);
	}

	/**
	 * Returns <code>true</code> if the specified parameter has a value.
	 *
	 * @param  arg  the name of the parameter (without the '-')
	 *
	 * @return  <code>true</code> iff the parameter has a value
	 */
	public boolean has(String arg) {
		if (get(arg) != null) return true;
		return false;
	}
	
	/**
	 * Returns the number of parameters passed on the command-line, both named
	 * and unassociated ones.  Single character options are not counted.
	 *
	 * @return  the number of parameters passed on the command-line
	 */
	public int count() {
		return ht.size();
	}
	
	/**
	 * Prints the provided usage message.
	 */
	public void printUsage() {
		System.out.println(usage);
	}
	
	/**
	 * Sets the usage message.
	 */
	public void setUsage(String usage) {
		this.usage = usage;
	}
	
	//
	// private methods
	//
	
	/**
	 * Parses the command-line for options and parameters.
	 */
	private void parse() {
		for (int i = 0; i < args.length; i++) {
			// A dash token followed by a non-dash token is a named parameter. The ++i consumes the
			// value so it is not read again as a positional. A dash token that comes last, or is
			// followed by another dash token, is read as single-character options.
			if (args[i].startsWith("-") && args.length > i + 1 &&
				!args[i + 1].startsWith("-")) {
				ht.put(args[i].substring(1), args[++i]);
			}
			else if (args[i].startsWith("-")) {
				char[] options = args[i].toCharArray();
				// Every character after the first, except '-', becomes an option: "-vx" sets 'v'
				// and 'x', and "--v" sets 'v'.
				for (int j = 1; j < options.length; j++) if (options[j] != '-') bs.set(options[j]);
			}
			else {
				// Positional keys are the index in args, not a count of positionals. For "-o out
				// file", "file" is stored under "2".
				ht.put(String.valueOf(i), args[i]);
			}
		}
	}
	
	/**
	 * Shows the parameters and the options that were set.
	 */
	public void debug() {
		System.out.println("params = " + ht + "\noptions = " + bs);
	}
	
	//
	// private variables
	//
	private BitSet bs;
	private HashMap ht;
	private String[] args;
	private String usage;
}
