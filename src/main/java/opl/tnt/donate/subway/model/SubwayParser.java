/*
 * Downloads a station page, cleans its HTML with HtmlCleaner and builds a SubwayStation from its
 * h1 and its line-schedule blocks. parse reads each block's title, line number and table rows, and
 * colorOf picks the line colour from the title. Missing parts give empty text or 0 rather than
 * failing.
 */
package opl.tnt.donate.subway.model;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a station page: its h1 names the station, and each div of class "line-schedule" holds one
 * line (its number in data-line, its name in h2) with a table whose rows hold a label and the
 * weekday, Saturday/holiday and Sunday times.
 */
public class SubwayParser {
	static final String STATIONS_URL = "http://www.ttc.ca/Subway/Stations/";

	public SubwayStation parseSubwayStation(String subwayNameUrlFriendly) throws IOException {
		InputStream in = new URL(STATIONS_URL + subwayNameUrlFriendly + "/station.jsp").openStream();
		// The finally closes the stream whether cleaning returns or throws.
		try {
			return parse(new HtmlCleaner().clean(in, "UTF-8"));
		} finally {
			in.close();
		}
	}

	SubwayStation parse(TagNode root) {
		TagNode h1 = root.findElementByName("h1", true);
		List<SubwayLineSchedule> schedules = new ArrayList<SubwayLineSchedule>();
		for (TagNode line : root.getElementsByAttValue("class", "line-schedule", true, false)) {
			TagNode h2 = line.findElementByName("h2", true);
			String title = h2 == null ? "" : h2.getText().toString().trim();
			int lineNumber;
			try {
				// A missing or non-numeric data-line makes parseInt throw NumberFormatException,
				// so the line number falls back to 0.
				lineNumber = Integer.parseInt(line.getAttributeByName("data-line"));
			} catch (NumberFormatException e) {
				lineNumber = 0;
			}
			List<SubwayLineScheduleTableRowData> rows = new ArrayList<SubwayLineScheduleTableRowData>();
			for (TagNode tr : line.getElementsByName("tr", true)) {
				// Only the row's direct td cells count. Rows with fewer than four cells are
				// skipped instead of being read out of bounds.
				TagNode[] cells = tr.getElementsByName("td", false);
				if (cells.length >= 4) {
					rows.add(new SubwayLineScheduleTableRowData(text(cells[0]), text(cells[1]), text(cells[2]),
							text(cells[3])));
				}
			}
			schedules.add(new SubwayLineSchedule(title, lineNumber, rows, colorOf(title)));
		}
		return new SubwayStation(h1 == null ? "" : text(h1), schedules);
	}

	private static String text(TagNode node) {
		return node.getText().toString().trim();
	}

	static SubwayLineColorEnum colorOf(String lineName) {
		String name = lineName.toLowerCase();
		// Checked in this order, so a name holding several keys takes the first:
		// "Yonge-University" gives YONGE_UNIVERSITY_SPADINA. A name with none of the keys gives
		// null.
		if (name.contains("yonge")) return SubwayLineColorEnum.YONGE_UNIVERSITY_SPADINA;
		if (name.contains("bloor")) return SubwayLineColorEnum.BLOOR_DANFORTH;
		if (name.contains("scarborough")) return SubwayLineColorEnum.SCARBOROUGH_RT;
		if (name.contains("sheppard")) return SubwayLineColorEnum.SHEPPHARD;
		return null;
	}
}
