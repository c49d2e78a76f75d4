/*
 * Marks list entries so callers can ask whether an entry is a route title.
 */
package opl.tnt.donate.stoplist;

public interface Item {
	
	public boolean isRouteTitle();
	
}
