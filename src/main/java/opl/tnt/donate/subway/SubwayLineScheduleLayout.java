/*
 * Builds one subway line's schedule block. A constructor inflates a body layout into this vertical
 * LinearLayout, then fills its table with one row view per time entry, sets the title text and,
 * when a line color is given, colors the title. init must run before loadView, because the table
 * and title views are looked up among the inflated children.
 */
package opl.tnt.donate.subway;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import opl.tnt.donate.R;
import opl.tnt.donate.subway.model.SubwayLineColorEnum;
import opl.tnt.donate.subway.model.SubwayLineSchedule;
import opl.tnt.donate.subway.model.SubwayLineScheduleTableRowData;

public class SubwayLineScheduleLayout extends LinearLayout {

    @Deprecated
    public SubwayLineScheduleLayout(Context context) {
        super(context, null);
        init(context);
    }

    @Deprecated
    public SubwayLineScheduleLayout(Context context, AttributeSet attrs) {
        super(context, null);
        init(context);
    }

    /**
     * Only this constructor fills in the views. init comes first so that the findViewById calls in
     * loadView can reach the inflated children.
     */
    public SubwayLineScheduleLayout(Context context, SubwayLineSchedule subwayLineSchedule) {
        super(context, null);
        init(context);
        loadView(context, subwayLineSchedule);
    }

    private void setAttributes() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    private void loadView(Context context, SubwayLineSchedule subwayLineSchedule) {
        final TableLayout tableLayout = (TableLayout) findViewById(R.id.scheduleTableLayout);

        // Rows are appended in the order getTimes returns them. An empty list leaves just the
        // title above an empty table.
        for (SubwayLineScheduleTableRowData row : subwayLineSchedule.getTimes()) {
            SubwayLineScheduleTableRow subwayLineScheduleTableRow = new SubwayLineScheduleTableRow(context, row);
            tableLayout.addView(subwayLineScheduleTableRow);
        }

        TextView titleTextView = (TextView) findViewById(R.id.titleLine);
        titleTextView.setText(subwayLineSchedule.getDisplayTitle());

        SubwayLineColorEnum subwayLineColor = subwayLineSchedule.getSubwayLineColor();

        // Without a line color the title keeps whatever colors the inflated layout gives it.
        if(subwayLineColor!=null){
            titleTextView.setTextColor(subwayLineColor.getTextColor());
            titleTextView.setBackgroundColor(subwayLineColor.getBackGroundColor());
        }
    }

    private void init(Context context){
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the inflated views become children of this layout, which is why
        // later findViewById calls on this view find them.
        layoutInflater.inflate(R.layout.subway_schedule_body_layout, this, true);
        setAttributes();
    }



}
