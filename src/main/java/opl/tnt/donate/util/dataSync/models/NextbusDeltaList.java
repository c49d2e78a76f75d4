/*
 * Wraps a list of deltas together with a start and an end date. It can also group the deltas by
 * their date into a SparseArray keyed by that int.
 */
package opl.tnt.donate.util.dataSync.models;

import android.util.SparseArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NextbusDeltaList implements Serializable {
    private List<NextbusDelta> nextbusDeltas;
    private int startDate;
    private int endDate;

    public NextbusDeltaList(List<NextbusDelta> nextbusDeltas, int startDate, int endDate) {
        this.nextbusDeltas = nextbusDeltas;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public List<NextbusDelta> getNextbusDeltas() {
        return nextbusDeltas;
    }

    public int getStartDate() {
        return startDate;
    }

    public int getEndDate() {
        return endDate;
    }

    /**
     * Builds a new map on each call. The list must not be null, or the loop throws.
     */
    public SparseArray<List<NextbusDelta>> getDateToDeltasMap() {
        return this.convertToMap(this.nextbusDeltas);
    }

    // groups the deltas by their date
    private SparseArray<List<NextbusDelta>> convertToMap(List<NextbusDelta> nextbusDeltas) {
        SparseArray<List<NextbusDelta>> normalizedDeltas = new SparseArray<>();
        // Deltas with dates 3, 7, 3 give key 3 mapped to the first and third deltas in list order,
        // and key 7 mapped to the second.
        for (NextbusDelta delta : nextbusDeltas) {
            int date = delta.getDate();

            List<NextbusDelta> deltas = normalizedDeltas.get(date);

            if (deltas == null) {
                deltas = new ArrayList<>();
                normalizedDeltas.put(date, deltas);
            }

            deltas.add(delta);
        }

        return normalizedDeltas;
    }
}
