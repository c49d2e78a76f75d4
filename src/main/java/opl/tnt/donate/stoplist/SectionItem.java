package opl.tnt.donate.stoplist;

/**
 * A route title row in a stop list, such as the route heading of a nearby group.
 */
public class SectionItem implements Item {

	private final String title;

	public SectionItem(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public boolean isRouteTitle() {
		return true;
	}
}
