/*
 * Adds a stop from a small form: addStop reads the name and code fields, inserts them through the
 * database helper with an empty first argument and shows the outcome in a toast.
 */
package opl.tnt.donate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import opl.tnt.donate.util.Util;

public class NewStop extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_stop);
    }
    
    public void addStop(View v) {
    	String stopName = ((EditText) findViewById(R.id.new_stop_add_name)).getText().toString();
    	String stopCode = ((EditText) findViewById(R.id.new_stop_add_code)).getText().toString();
    	String output;
    	try {
    		long id = Util.dh.insertStop("", stopName, stopCode);
    		// A return value of -1 reports a failed insert, while any exception is reported to the
    		// user as a duplicate name.
    		if (id != -1) {
    			output = "Successfully inserted " + stopName + " with code " + stopCode;
    		} else {
    			output = "ERROR: Could not insert " + stopName + " with code " + stopCode;
    		}
    	} catch (Exception e) {
    		output = "ERROR (Duplicate name): Could not insert " + stopName + " with code " + stopCode;
    	}
    	
    	Toast.makeText(getApplicationContext(), output, Toast.LENGTH_SHORT).show();
    }
}
