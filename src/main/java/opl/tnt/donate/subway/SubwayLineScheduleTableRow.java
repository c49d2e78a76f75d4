/*
 * Shows one schedule line as a table row. The data constructor inflates the row layout into itself
 * and draws a top border. It then copies the direction label and the weekday, Saturday/holiday and
 * Sunday times from the data object into four text views.
 */
package opl.tnt.donate.subway;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TableRow;
import android.widget.TextView;

import opl.tnt.donate.R;
import opl.tnt.donate.subway.model.SubwayLineScheduleTableRowData;

public class SubwayLineScheduleTableRow extends TableRow {

    public SubwayLineScheduleTableRow(Context context, SubwayLineScheduleTableRowData data) {
        super(context, null);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.subway_schedule_row, this, true);

        // Set on every row built from data, so each table line gets the same top border.
        setBackgroundResource(R.drawable.border_top_light);
        setData(data);
    }

    /**
     * Inflates nothing and sets no data, so a row built this way has no child views.
     */
    public SubwayLineScheduleTableRow(Context context, AttributeSet attrs) {
        super(context, null);
    }

    /**
     * Must run after inflation, since each label is looked up among the row's inflated children.
     */
    private void setData(SubwayLineScheduleTableRowData data){
        TextView timeDirectionLbl = (TextView)findViewById(R.id.timeDirectionLbl);
        TextView monFriTimeLbl = (TextView)findViewById(R.id.monFriTime);
        TextView satHolidayTimeLbl = (TextView)findViewById(R.id.satHolidayTime);
        TextView sunTimeLbl = (TextView)findViewById(R.id.sunTime);

        timeDirectionLbl.setText( data.getTimeDirectionLbl() );
        monFriTimeLbl.setText( data.getMonFriTime() );
        satHolidayTimeLbl.setText( data.getSatHolidayTime() );
        sunTimeLbl.setText( data.getSunTime() );
    }
}
