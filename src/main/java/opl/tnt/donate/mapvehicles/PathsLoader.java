/*
 * Declares an empty class with no fields or methods.
 */
package opl.tnt.donate.mapvehicles;

public class PathsLoader {
}
