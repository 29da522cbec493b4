/*
 * Declares an empty public class with no fields, constructors or methods of its own.
 */
package eu.lanvolia.gbtlib.gp.suite;

public class GPSuiteFactory {

}
