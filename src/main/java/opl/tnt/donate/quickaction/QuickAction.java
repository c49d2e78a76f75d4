package opl.tnt.donate.quickaction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A small menu of actions, each with its icon, in the order they were added. Choosing one tells
 * the listener its position and id; leaving the menu without a choice tells the dismiss listener.
 */
public class QuickAction {
	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	private final Context context;
	private final List<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener itemClickListener;
	private OnDismissListener dismissListener;

	/** The orientation is kept for the callers' sake: the actions always stand in one column. */
	public QuickAction(Context context, int orientation) {
		this.context = context;
	}

	public void addActionItem(ActionItem action) {
		actionItems.add(action);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		dismissListener = listener;
	}

	public void show(View anchor) {
		ArrayAdapter<ActionItem> adapter = new ArrayAdapter<ActionItem>(context,
				android.R.layout.simple_list_item_1, actionItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				ActionItem item = getItem(position);
				row.setText(item.getTitle());
				row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
				row.setCompoundDrawablePadding(16);
				return row;
			}
		};
		new AlertDialog.Builder(context)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (itemClickListener != null) {
							itemClickListener.onItemClick(QuickAction.this, which, actionItems.get(which).getActionId());
						}
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (dismissListener != null) {
							dismissListener.onDismiss();
						}
					}
				})
				.show();
	}
}
