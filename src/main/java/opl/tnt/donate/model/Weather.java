/*
 * Holds a short weather summary as text, with "?" for any value not yet known. packageMe joins the
 * four values with "|", and the String constructor splits them back in the same order:
 * temperature, description, minimum, maximum. toString builds a one-line display with degree signs
 * and lists the maximum before the minimum.
 */
package opl.tnt.donate.model;

public class Weather {
	public final static String URL = "http://api.worldweatheronline.com/free/v1/weather.ashx?q=Toronto,Canada&format=xml&num_of_days=1&key=YOUR_API_KEY";
	final static String degree = "\u00B0";
	private String currTemp = "?";
	private String currDesc = "?";
	private String todayMin = "?";
	private String todayMax = "?";
	
	public Weather() {}; 
	
	public String getCurrDesc() {
		return currDesc;
	}
	public void setCurrDesc(String currDesc) {
		this.currDesc = currDesc;
	}
	public String getTodayMin() {
		return todayMin;
	}
	public void setTodayMin(String todayMin) {
		this.todayMin = todayMin;
	}
	public String getTodayMax() {
		return todayMax;
	}
	public void setTodayMax(String todayMax) {
		this.todayMax = todayMax;
	}
	
	public Weather copy() {

		Weather w = new Weather();
		w.setCurrTemp(this.currTemp);
		w.currDesc = this.currDesc;
		w.todayMin = this.todayMin;
		w.todayMax = this.todayMax;
		
		return w;
			
	}
	public void setCurrTemp(String currTemp) {
		this.currTemp = currTemp;
	}	
	public String getCurrTemp() {
		return currTemp;
	}
	
	
	/**
	 * The pipe is escaped because split takes a regular expression, where a bare pipe means
	 * alternation. Fewer than four parts throws ArrayIndexOutOfBoundsException.
	 */
	public Weather(String dump) {
		String[] chunks = dump.split("\\|");
		currTemp = chunks[0];
		currDesc = chunks[1];
		todayMin = chunks[2];
		todayMax = chunks[3];
	}
	
	@Override
	public String toString() {
		// Example: temperature "5", description " Sunny", minimum "-2", maximum "7" gives "Now at
		// 5° sunny. 7°/-2°".
		return "Now at " + currTemp + degree +" " + currDesc.toLowerCase().trim() + ". " + todayMax+degree+"/"+todayMin+degree;
	}
	
	public String packageMe() {
		return currTemp + "|" + currDesc + "|" + todayMin + "|" + todayMax;
	}

	public boolean isComplete() {
		return true;
	}
	
}
