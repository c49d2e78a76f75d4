package opl.tnt.donate.util.ttcchecker;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds TTC's view of a route; getIntegrity compares a local state against it and reports only the
 * first check that fails.
 */
public class RouteState {
    private static final String REPORT = "TTC shows %s %s but your route data shows %s %s.\n";

    private int numStops;
    private int numDirections;
    private Map<String, Integer> dirTagToNumStops = new HashMap<>();
    private Incorrectness whatsWrong = Incorrectness.NOTHING;
    private StringBuilder resultMsg = new StringBuilder(); // human-readable description of what the problem is, if we're wrong

    public RouteState(){}

    public RouteState(int numStops, int numDirections, Map<String, Integer> dirTagToNumStops){
        this.numStops = numStops;
        this.numDirections = numDirections;
        this.dirTagToNumStops = dirTagToNumStops;
    }

    public Incorrectness getWhatsWrong() {
        return whatsWrong;
    }

    public void setWhatsWrong(Incorrectness whatsWrong) {
        this.whatsWrong = whatsWrong;
    }

    public int getNumStops() {
        return numStops;
    }

    public void setNumStops(int numStops) {
        this.numStops = numStops;
    }

    public int getNumDirections() {
        return numDirections;
    }

    public void setNumDirections(int numDirections) {
        this.numDirections = numDirections;
    }

    public Map<String, Integer> getDirTagToNumStops() {
        return dirTagToNumStops;
    }

    public void setDirTagToNumStops(Map<String, Integer> dirTagToNumStops) {
        this.dirTagToNumStops = dirTagToNumStops;
    }

    /**
     * Check the route state given to you against the state of this route, according to TTC.
     * @param ourState route state from the local route data
     * @return Result of check
     */
    public Integrity getIntegrity(RouteState ourState) {
        // Each call judges afresh: the verdict and messages of an earlier call are dropped.
        this.whatsWrong = Incorrectness.NOTHING;
        this.resultMsg.setLength(0);
        if (ourState == null) {
            this.whatsWrong = Incorrectness.NOTHING;
        }
        else if (this.numStops < 1) {
            // this route does not exist according to TTC, so they are probably deleting this route soon
            Log.w("RouteState", "Route is probably deleted for ");
            // Returns without comparing, so the route is not reported as wrong.
            return new Integrity(whatsWrong == Incorrectness.NOTHING,
                    whatsWrong, getResultMsg());
        }
        else if (Math.abs(this.numStops - ourState.getNumStops()) > 2) {
            // Stop counts within 2 of each other pass: TTC 50 against local 48 is fine, 47 is
            // flagged as STOP.
            whatsWrong = Incorrectness.STOP;
            resultMsg.append(String.format(REPORT, this.numStops, "stops",
                    ourState.getNumStops(), "stops"));
        }
        else if (this.numDirections != ourState.getNumDirections()) {
            whatsWrong = Incorrectness.DIRECTION;
            resultMsg.append(String.format(REPORT, this.numDirections, "directions",
                    ourState.getNumDirections(), "directions"));
        }
        else if (ourState.getDirTagToNumStops() != null
                && !checkMap(this.dirTagToNumStops, ourState.getDirTagToNumStops(),
                resultMsg)) {
            whatsWrong = Incorrectness.DIRTAG_TO_STOPS;
        }

        return new Integrity(whatsWrong == Incorrectness.NOTHING, whatsWrong, getResultMsg());
    }

    private boolean checkMap(Map<String, Integer> thisMap, Map<String, Integer> thatMap,
                          StringBuilder resultBuilder){
        // Sizes must match first; after that, a key missing from thatMap yields null, fails equals
        // and is reported as null stops.
        if (thisMap.size() != thatMap.size()){
            resultBuilder.append(String.format(REPORT, thisMap.size(), "directions",
                    thatMap.size(), "directions"));
            return false;
        }

        for (String key : thisMap.keySet()) {
            if (!thisMap.get(key).equals(thatMap.get(key))) {
                resultBuilder.append(String.format(
                        "For direction %s, TTC shows %s stops but your route data shows %s stops.\n",
                        key, thisMap.get(key), thatMap.get(key)));
                // HashMap order is unspecified, so which mismatched direction gets reported can
                // vary.
                return false;
            }
        }
        return true;
    }

    public String getDirTagToNumStopsAsString(){
        StringBuilder numStops = new StringBuilder();
        for(Map.Entry<String, Integer> entry : dirTagToNumStops.entrySet()){
            // Two entries give, for example, a="5",b="7".
            numStops.append(String.format("%s=\"%s\",", entry.getKey(), entry.getValue()));
        }
        if (numStops.length() > 0) { // check required in case of empty stop map
            numStops.deleteCharAt(numStops.length() - 1); // rid of trailing comma
        }

        return numStops.toString();
    }

    public String getResultMsg() {
        return resultMsg.toString();
    }
}
