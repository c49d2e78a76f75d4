package opl.tnt.donate.subway.model;

import java.util.List;

/**
 * A station and the schedules of the lines that stop there, in page order.
 */
public class SubwayStation {
	private final String name;
	private final List<SubwayLineSchedule> subwaySchedules;

	public SubwayStation(String name, List<SubwayLineSchedule> subwaySchedules) {
		this.name = name;
		this.subwaySchedules = subwaySchedules;
	}

	public String getName() {
		return name;
	}

	public List<SubwayLineSchedule> getSubwaySchedules() {
		return subwaySchedules;
	}
}
