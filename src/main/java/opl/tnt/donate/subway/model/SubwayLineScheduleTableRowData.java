package opl.tnt.donate.subway.model;

/**
 * One row of a line's schedule: what it is (such as "First Train eastbound") and its weekday,
 * Saturday/holiday and Sunday times.
 */
public class SubwayLineScheduleTableRowData {
	private final String timeDirectionLbl;
	private final String monFriTime;
	private final String satHolidayTime;
	private final String sunTime;

	public SubwayLineScheduleTableRowData(String timeDirectionLbl, String monFriTime, String satHolidayTime,
			String sunTime) {
		this.timeDirectionLbl = timeDirectionLbl;
		this.monFriTime = monFriTime;
		this.satHolidayTime = satHolidayTime;
		this.sunTime = sunTime;
	}

	public String getTimeDirectionLbl() {
		return timeDirectionLbl;
	}

	public String getMonFriTime() {
		return monFriTime;
	}

	public String getSatHolidayTime() {
		return satHolidayTime;
	}

	public String getSunTime() {
		return sunTime;
	}
}
