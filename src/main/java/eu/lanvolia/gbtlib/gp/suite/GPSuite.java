/*
 * Declares an empty public class that holds no state and defines no methods.
 */
package eu.lanvolia.gbtlib.gp.suite;

public class GPSuite {

}
