package opl.tnt.donate.subway.model;

import java.util.List;

/**
 * The schedule of one line at a station.
 */
public class SubwayLineSchedule {
	private final String title;
	private final int lineNumber;
	private final List<SubwayLineScheduleTableRowData> times;
	private final SubwayLineColorEnum subwayLineColor;

	public SubwayLineSchedule(String title, int lineNumber, List<SubwayLineScheduleTableRowData> times,
			SubwayLineColorEnum subwayLineColor) {
		this.title = title;
		this.lineNumber = lineNumber;
		this.times = times;
		this.subwayLineColor = subwayLineColor;
	}

	public String getDisplayTitle() {
		return "Line " + lineNumber + " " + title;
	}

	public List<SubwayLineScheduleTableRowData> getTimes() {
		return times;
	}

	/** Null when the line's name is not one of the known lines. */
	public SubwayLineColorEnum getSubwayLineColor() {
		return subwayLineColor;
	}
}
