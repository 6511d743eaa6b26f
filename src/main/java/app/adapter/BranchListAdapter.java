/*
 * An adapter that shows one branch per row. getView inflates list_row_branch once per new row and
 * keeps its two text views in a holder stored in the tag. It then fills the name from
 * AppUtils.getBranchName and the distance from getDistance through the branch_distance_km format
 * string.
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
import com.evmenix.cvm2app1.model.Branch;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows of the branch finder list: the branch name and its distance in km (the server sends
 * metres, so 2500 shows as 2.5 km).
 */
public class BranchListAdapter extends ArrayAdapter<Branch> {
	private Context context;
	/**
	 * The same list handed to super; getCount and getView index it directly.
	 */
	private ArrayList<Branch> branches;

	public BranchListAdapter(Context context, int resource, ArrayList<Branch> objects) {
		super(context, resource, objects);
		this.context=context;
		this.branches=objects;
	}

	public int getCount() {
		return branches.size();
	}

	public class BranchViewHolder{
		private TextView nameView,distanceView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		BranchViewHolder viewHolder;
		// Only new rows are inflated and looked up; recycled rows reuse the holder kept in their
		// tag.
		if (convertView==null) {
			viewHolder=new BranchViewHolder();
			LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView= inflater.inflate(R.layout.list_row_branch,null);
			viewHolder.nameView=convertView.findViewById(R.id.tv_branch_name);
			viewHolder.distanceView=convertView.findViewById(R.id.tv_branch_distance);
			convertView.setTag(viewHolder);

		}else{
			viewHolder=(BranchViewHolder)convertView.getTag();

		}

		Branch branch=branches.get(position);
		viewHolder.nameView.setText(AppUtils.getBranchName(context,branch));
		// Locale.ENGLISH keeps '.' as the decimal separator whatever the app language. Dividing by
		// 1000.0 is floating-point even for a whole-number distance, so 750 gives 0.75 rather than
		// 0.
		viewHolder.distanceView.setText(String.format(Locale.ENGLISH,context.getString(R.string.branch_distance_km),branch.getDistance() / 1000.0));

		return convertView;
	}
}
