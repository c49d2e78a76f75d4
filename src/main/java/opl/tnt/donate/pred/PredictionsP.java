/*
 * Groups the predictions for one stop on one route: agency, route and stop names and tags, plus a
 * list of directions that each hold their own predictions. Fields start as empty strings and an
 * empty Vector, so getters return null only if a setter was given null.
 */
package opl.tnt.donate.pred;

import java.util.Vector;

public class PredictionsP {
    // wrapper for predictions
    private String  agencyTitle = "";
    private String  routeTitle  = "";
    private String  routeTag    = "";
    private String  stopTitle   = "";
    private String  stopTag     = "";
    private Vector<DirectionP> directions = new Vector<>();

    public void setStopTag(String stopTag) {
        this.stopTag = stopTag;
    }

    public String getStopTag() {
        return stopTag;
    }

    public void setStopTitle(String stopTitle) {
        this.stopTitle = stopTitle;
    }

    public String getStopTitle() {
        return stopTitle;
    }

    public void setRouteTag(String routeTag) {
        this.routeTag = routeTag;
    }

    public String getRouteTag() {
        return routeTag;
    }

    public void setAgencyTitle(String agencyTitle) {
        this.agencyTitle = agencyTitle;
    }

    public String getAgencyTitle() {
        return agencyTitle;
    }

    public void setRouteTitle(String routeTitle) {
        this.routeTitle = routeTitle;
    }

    public String getRouteTitle() {
        return routeTitle;
    }

    public void setDirections(Vector<DirectionP> directions) {
        this.directions = directions;
    }

    public Vector<DirectionP> getDirections() {
        return directions;
    }

    /**
     * The string fields are copied by reference, which is enough because strings cannot change.
     * The directions Vector itself is shared, so add() on the copy or the original changes both,
     * and the DirectionP objects inside are not copied.
     */
    public PredictionsP copy() {
        PredictionsP p = new PredictionsP();
        p.agencyTitle = agencyTitle;
        p.routeTitle = routeTitle;
        p.routeTag = routeTag;
        p.stopTitle = stopTitle;
        p.stopTag = stopTag;
        p.directions = directions;
        return p;
    }

    public void add(DirectionP p) {
        directions.add(p);
    }
}
