/*
 * Holds one direction's title and its list of predictions; add() appends to whichever Vector is
 * current, including one passed in through setPredictions().
 */
package opl.tnt.donate.pred;

import java.util.Vector;

public class DirectionP {
    private String  title = "";
    private Vector<PredictionP> predictions = new Vector<>();

    /**
     * The copy shares this object's Vector, so later add() calls on either object show up in both.
     */
    public DirectionP copy() {
        DirectionP d = new DirectionP();
        d.title = title;
        d.predictions = predictions;
        return d;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setPredictions(Vector<PredictionP> predictions) {
        this.predictions = predictions;
    }

    public Vector<PredictionP> getPredictions() {
        return predictions;
    }

    public void add(PredictionP p) {
        predictions.add(p);
    }
}
