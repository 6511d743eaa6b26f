/*
 * Binds a list of appointment records to list rows, one row per record. getView reuses recycled
 * rows through a holder stored in the row's tag, fills branch, number and service, then picks one
 * of three row styles. It picks the style by comparing the record's type with localized resource
 * strings: serving now, appointment, or anything else shown as a ticket. Each style rewrites the
 * status text and the icon, so a recycled row keeps no part of the previous record's look.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.AppUtils;

import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.model.MyAppointmentModel;

import java.util.ArrayList;
import java.util.Locale;

public class MyAppointmentAdapter extends ArrayAdapter<MyAppointmentModel> {

	private Context context;
	/**
	 * The same list object the constructor received; getCount reads its size, so the rows follow
	 * any changes the caller makes to that list.
	 */
	private ArrayList<MyAppointmentModel> appointments;

	public MyAppointmentAdapter(Context context, int resource, ArrayList<MyAppointmentModel> objects) {
		super(context, resource, objects);
		this.context=context;
		this.appointments=objects;
	}



	public int getCount() {
		return appointments.size();
	}


	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated, not on
	 * every rebind.
	 */
	public class AppointmentViewHolder{
		private ImageView iconView;
		private TextView statusView,numberView,branchView,serviceView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		AppointmentViewHolder viewHolder;
		if (convertView==null) {
			viewHolder=new AppointmentViewHolder();
			LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView= inflater.inflate(R.layout.item_my_appointment,null);

			viewHolder.iconView= convertView.findViewById(R.id.iv_myAppointment);
			viewHolder.branchView=convertView.findViewById(R.id.tv_mya_branch);
			viewHolder.numberView=convertView.findViewById(R.id.tv_mya_number);
			viewHolder.serviceView=convertView.findViewById(R.id.tv_mya_service);
			viewHolder.statusView=convertView.findViewById(R.id.tv_mya_status);
			convertView.setTag(viewHolder);

		}else{
			viewHolder=(AppointmentViewHolder)convertView.getTag();

		}
		// These three texts are set for every record; the appointment branch below then overwrites
		// them.
		viewHolder.branchView.setText(appointments.get(position).getBranch_name());
		viewHolder.numberView.setText(appointments.get(position).getNo());
		viewHolder.serviceView.setText(appointments.get(position).getService());

		// The match depends on the type value equalling the current locale's resource text,
		// ignoring case.
		if(appointments.get(position).getType().equalsIgnoreCase(context.getString(R.string.text_serving_now))){
			// Only a default locale whose string form is exactly "ar", with no country part, shows
			// the date as received; every other locale reformats it from yyyy-MM-dd to dd.MM.yyyy.
			String servingDate=Locale.getDefault().toString().equalsIgnoreCase("ar")?appointments.get(position).getDate() : AppUtils.formatDate("yyyy-MM-dd", appointments.get(position).getDate(), "dd.MM.yyyy");
			viewHolder.statusView.setText(context.getString(R.string.text_today)+" "+servingDate+" ");
			viewHolder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.serving_now_icon));
		}
		else if(appointments.get(position).getType().equalsIgnoreCase(context.getString(R.string.text_appointment))){

			String date=AppUtils.formatDate("dd/MM/yyyy", appointments.get(position).getDate(), "dd.MM.yyyy");
			viewHolder.branchView.setText(context.getString(R.string.text_appointment));
			// Appointment rows show only the label and the date, so the number and service set
			// above are cleared.
			viewHolder.numberView.setText("");
			viewHolder.serviceView.setText("");

			viewHolder.statusView.setText(context.getString(R.string.text_date)+" "+date);
			viewHolder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.appointment_icon));
		}
		else{
			// Ticket dates arrive as yyyy-MM-dd (ticket_date_english); appointments as dd/MM/yyyy.
			String date=AppUtils.formatDate("yyyy-MM-dd", appointments.get(position).getDate(), "dd.MM.yyyy");
			String time=AppUtils.formatLocalizedTime(appointments.get(position).getTime(),context);
			viewHolder.statusView.setText(context.getString(R.string.text_today)+" "+date+" "+context.getString(R.string.text_time)+" "+time);
			viewHolder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ticket_icon));
		}



		return convertView;

	}
}
