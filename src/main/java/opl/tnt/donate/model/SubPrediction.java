/*
 * Represents one predicted arrival: the time until arrival in minutes and seconds, vehicle, block,
 * a layover flag kept as text, and an absolute epoch time. compareTo orders predictions by
 * minutes. getClockTime turns the stored epoch milliseconds into a Toronto-zone clock string,
 * optionally with small am/pm markup.
 */
package opl.tnt.donate.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SubPrediction implements Comparable<SubPrediction> {
	Integer seconds = 0;
	Integer minutes = 0;
	String routeTile = "";
	String vehicle = "";
	String affectedByLayover = "false";
	String epochTime = "";
	private String block = "";
	
	public SubPrediction() {
		
	}
	public Integer getSeconds() {
		return seconds;
	}
	public void setSeconds(Integer seconds) {
		this.seconds = seconds;
	}
	public Integer getMinutes() {
		return minutes;
	}
	public void setMinutes(Integer minutes) {
		this.minutes = minutes;
	}
	public String getRouteTile() {
		return routeTile;
	}
	public void setRouteTile(String routeTile) {
		this.routeTile = routeTile;
	}
	public String getVehicle() {
		return vehicle;
	}
	public void setVehicle(String vehicle) {
		this.vehicle = vehicle;
	}
	public String getAffectedByLayover() {
		return affectedByLayover;
	}
	public void setAffectedByLayover(String affectedByLayover) {
		this.affectedByLayover = affectedByLayover;
	} 
	public String getEpochTime() {
		return epochTime;
	}
	/**
	 * epochTime must hold milliseconds since the epoch. Empty or non-numeric text falls to the
	 * catch and returns "?". With tags, "3:07 PM" becomes "3:07 <small>pm</small>". Only uppercase
	 * AM and PM markers produced by the default locale are rewritten.
	 */
	public String getClockTime(boolean tags) {
		try {
			Date d = new Date(Long.parseLong(epochTime));
			DateFormat df = new SimpleDateFormat("h:mm aa");
			df.setTimeZone(TimeZone.getTimeZone("America/Toronto"));
			String s = df.format(d);
			if(tags) {
				s = s.replace("AM", "<small>am</small>");
				return	s.replace("PM", "<small>pm</small>");
			} else return s;
		} catch (Exception ex) {
			
		}
		return "?" ;
	}
	public void setEpochTime(String epochTime) {
		this.epochTime = epochTime;
	}

	/**
	 * Compares minutes only, so two predictions in the same minute are equal whatever their
	 * seconds. A null minutes value throws while unboxing.
	 */
	@Override
	public int compareTo(SubPrediction another) {
		return minutes - another.getMinutes();  
	}

	/**
	 * Example: 125 seconds gives "05". A null seconds value throws inside the try, and the method
	 * returns "????".
	 */
	public String getSecondsComponentStringStringOnly() {
		try {
			return String.format("%02d", seconds % 60);
		} catch (Exception err) { }
			
		return  "????";
	}
	public int getSecondsMod60() {
		return seconds % 60;
	}

	public void setBlock(String block) {
		this.block = block;
	}

	public String getBlock() {
		return block;
	}
}
