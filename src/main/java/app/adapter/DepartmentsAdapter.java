/*
 * An adapter that shows one department name per row, inflating item_department once per new row
 * and reusing its text view through a holder kept in the tag.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.model.Department;

import java.util.ArrayList;

/**
 * Rows of the departments list: the department name.
 */
public class DepartmentsAdapter extends ArrayAdapter<Department> {
	private Context context;
	/**
	 * The same list handed to super, and the only source for getCount and getView.
	 */
	private ArrayList<Department> departments;

	public DepartmentsAdapter(Context context, int resource, ArrayList<Department> objects) {
		super(context, resource, objects);
		this.context=context;
		this.departments=objects;
	}

	public int getCount() {
		return departments.size();
	}

	public class DepartmentViewHolder{
		private TextView nameView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		DepartmentViewHolder viewHolder;
		// Only a new row is inflated; a recycled row gets its holder back from the tag.
		if (convertView==null) {
			viewHolder=new DepartmentViewHolder();
			LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView= inflater.inflate(R.layout.item_department,null);
			viewHolder.nameView=convertView.findViewById(R.id.tv_department_name);
			convertView.setTag(viewHolder);

		}else{
			viewHolder=(DepartmentViewHolder)convertView.getTag();

		}

		// The name is set on every call because recycled rows still show the text of their
		// previous position.
		viewHolder.nameView.setText(departments.get(position).getName());

		return convertView;
	}
}
