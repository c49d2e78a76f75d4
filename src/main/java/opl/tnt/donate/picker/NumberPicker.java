package opl.tnt.donate.picker;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Picks a number of minutes from 0 to 49: a minus button, the number, which can also be typed,
 * and a plus button.
 */
public class NumberPicker extends LinearLayout {
	private static final int MIN = 0;
	private static final int MAX = 49;
	private final EditText text;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		Button decrement = new Button(context);
		decrement.setText("-");
		text = new EditText(context);
		text.setInputType(InputType.TYPE_CLASS_NUMBER);
		text.setGravity(Gravity.CENTER);
		text.setEms(3);
		Button increment = new Button(context);
		increment.setText("+");
		addView(decrement);
		addView(text);
		addView(increment);
		decrement.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				step(-1);
			}
		});
		increment.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				step(1);
			}
		});
	}

	private void step(int by) {
		int current = getCurrent();
		setCurrent(current < MIN ? MIN : current + by);
	}

	public void setCurrent(int value) {
		text.setText(String.valueOf(Math.max(MIN, Math.min(MAX, value))));
	}

	/** The number shown; -1 when what was typed is not a number. */
	public int getCurrent() {
		try {
			return Integer.parseInt(text.getText().toString().trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
