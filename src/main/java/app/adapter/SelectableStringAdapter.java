/*
 * Shows a list of time strings as selectable rows, with at most one row highlighted. A parallel
 * list of flags, built once in the constructor with one false per item, records the selection.
 * selectPosition rewrites the flags and redraws the list, and getView picks the selected or
 * unselected background and text colour from them.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.AppUtils;

import com.evmenix.cvm2app1.R;

import java.util.ArrayList;

public class SelectableStringAdapter extends ArrayAdapter<String> {
	private Context context;
	private ArrayList<String> items;
	private ArrayList<Boolean> selected;
	public SelectableStringAdapter(Context context, int resource, ArrayList<String> objects) {
		// The items are not handed to ArrayAdapter, so getCount and getView read the items field
		// rather than the superclass's list.
		super(context, resource);
		this.context=context;
		this.items=objects;
		selected=new ArrayList<Boolean>();
		// The flags are sized once here, so the items list must keep this size for
		// selected.get(position) to stay in range.
		for(int x=0;x<items.size();x++)
			selected.add(false);
		selected.trimToSize();

	}

	public void selectPosition(int pos){
		// Example: pos 2 on four items gives false, false, true, false; a pos outside the range
		// clears every flag.
		for(int x=0;x<selected.size();x++)
			selected.set(x,x==pos);
		notifyDataSetChanged();
	}

	public int getCount() {
		return items.size();
	}


	public class ItemViewHolder{
		private TextView textView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ItemViewHolder viewHolder;
		if (convertView==null) {
			viewHolder=new ItemViewHolder();
			LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView= inflater.inflate(R.layout.item_selectable_string,null);
			viewHolder.textView=convertView.findViewById(R.id.tv_item_string);
			convertView.setTag(viewHolder);

		}else{
			viewHolder=(ItemViewHolder)convertView.getTag();

		}
		// Each item is treated as a time string and formatted for the current locale before
		// display.
		String timeStr = AppUtils.formatLocalizedTime(items.get(position),context);
		viewHolder.textView.setText(timeStr);

		if(selected.get(position)){
			viewHolder.textView.setBackgroundResource(R.drawable.bg_selected);
			viewHolder.textView.setTextColor(context.getResources().getColor(R.color.dark_blue));
		}else{
			viewHolder.textView.setBackgroundResource(R.drawable.btn_green_not_selected);
			viewHolder.textView.setTextColor(context.getResources().getColor(R.color.dark_green));
		}

		return convertView;

	}
}
