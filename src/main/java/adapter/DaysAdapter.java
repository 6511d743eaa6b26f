/*
 * An adapter over day strings: getView inflates a row once and reuses it through its holder, shows
 * the day through AppUtils.formatLocalizedDate and colours the row by whether its position equals
 * selectedPosition. setSelectedPosition stores the position and notifies the list so that every
 * visible row repaints.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.AppUtils;

import com.evmenix.cvm2app1.R;

import java.util.ArrayList;

/**
 * Rows of the available days (dd/MM/yyyy from the server), localized. The row set by
 * setSelectedPosition is highlighted.
 */
public class DaysAdapter extends ArrayAdapter<String> {
	private Context context;
	/**
	 * The same list object that is handed to super; getCount and getView read it directly.
	 */
	private ArrayList<String> days;
	/**
	 * -1 matches no position, so nothing is highlighted until setSelectedPosition is called.
	 */
	private int selectedPosition = -1;

	public DaysAdapter(Context context, int resource, ArrayList<String> objects) {
		super(context, resource, objects);
		this.context=context;
		this.days=objects;
	}

	/**
	 * Single selection: only pos is highlighted. A pos outside the range clears the highlight.
	 */
	public void setSelectedPosition(int pos){
		selectedPosition=pos;
		notifyDataSetChanged();
	}

	public int getCount() {
		return days.size();
	}

	public class DayViewHolder{
		private TextView textView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		DayViewHolder viewHolder;
		// A new row is inflated with its holder stored in the tag; a recycled row only reads the
		// tag back.
		if (convertView==null) {
			viewHolder=new DayViewHolder();
			LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView= inflater.inflate(R.layout.availabel_days_spinner,null);
			viewHolder.textView=convertView.findViewById(R.id.tv_day);
			convertView.setTag(viewHolder);

		}else{
			viewHolder=(DayViewHolder)convertView.getTag();

		}
		viewHolder.textView.setText(AppUtils.formatLocalizedDate(days.get(position), context));

		// Both branches set the background and the colour, because a recycled row may still carry
		// another position's highlight.
		if(position==selectedPosition){
			viewHolder.textView.setBackgroundResource(R.drawable.bg_selected);
			viewHolder.textView.setTextColor(context.getResources().getColor(R.color.dark_blue));
		}else{
			viewHolder.textView.setBackgroundResource(R.drawable.btn_green_not_selected);
			viewHolder.textView.setTextColor(context.getResources().getColor(R.color.dark_green));
		}

		return convertView;
	}
}
