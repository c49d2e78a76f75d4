/*
 * Holds one alert message (raw creation time, id and text) and turns lists of them into a single
 * HTML string. The creation time is stored exactly as received and only becomes a relative phrase
 * when read through getCreated_at, which hands it to twitterHumanFriendlyDate. ArrayListToText
 * reads that getter for each entry, so an entry whose time does not parse shows the word null in
 * the output.
 */
package opl.tnt.donate.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Status {
	private String created_at = "";
	private String id = "";
	private String text = "";
	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}
	public String getCreated_at() {
		return twitterHumanFriendlyDate(created_at);
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getId() {
		return id;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getText() {
		return text;
	}
	
	public Status copy() {
		Status s = new Status();
		s.created_at = created_at;
		s.id = id;
		s.text = text;
		return s;
	}

	public static String ArrayListToText(ArrayList<Status> statuses) {
		
		
		String s = "";
		int i = 0;
		for(Status stat : statuses) {
			if(i == 0) {
				s += "<i><small>"+stat.getCreated_at() + " - </small></i> <big><font color='white'>"+ stat.getText() + "</font></big><br><br>";
			} else
				s += "<i><small>"+stat.getCreated_at() + " - </small></i><font color='white'>"+ stat.getText() + "</font><br><br>";
			i++;
		}	
		
		// Each entry adds markup even when its text is empty, so the string is only blank when the
		// list has no elements.
		if(s.trim().equals("")) s = "Unable to get TTC Alerts at the time. Ensure your internet connection is working and try again.";
		return s;
	}
	
	/**
	 * Returns null when the string does not match the pattern, including the empty default.
	 * Example: a time 90,000 ms in the past is not under 60,000, is under 120,000, and gives
	 * "about 1 minute ago". Exactly 24 hours is neither under nor over one day, so it falls
	 * through to "1 days ago". A time in the future has a negative duration and gives "right now".
	 */
	public static String twitterHumanFriendlyDate(String created_at) {
		String date_format = "EEE MMM dd HH:mm:ss ZZZZZ yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(date_format,
				Locale.ENGLISH);
		// Strict parsing makes out-of-range fields fail instead of rolling over into the next
		// unit.
		sdf.setLenient(false);
		Date ret = null;
		try {
			ret = sdf.parse(created_at);
		} catch (Exception ex) {
			return null;
		}

		Long duration = (new Date().getTime() - ret.getTime());
		if (duration < 7 * 1000)
			return "right now";
		if (duration < 1 * 60 * 1000)
			return (int) Math.floor(duration / 1000) + " seconds ago";
		else if (duration < 2 * 60 * 1000)
			return "about 1 minute ago";

		else if (duration < 60 * 60 * 1000)
			return (int) Math.floor(duration / (60 * 1000)) + " minutes ago";
		else if (duration < 2 * 60 * 60 * 1000)
			return "about 1 hour ago";
		else if (duration < 24 * 60 * 60 * 1000)
			return (int) Math.floor(duration / (60 * 60 * 1000)) + " hours ago";

		else if (duration > 24 * 60 * 60 * 1000
				&& duration < 2 * 24 * 60 * 60 * 1000)
			return "yesterday";
		else if (duration < 365L * 24 * 60 * 60 * 1000)
			return (int) Math.floor(duration / (24 * 60 * 60 * 1000))
					+ " days ago";
		else
			return "over a year ago";
	}
}
