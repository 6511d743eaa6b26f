/*
 * Fills service rows with a name, the average walk-in wait and the number of waiting walk-in
 * customers. Two icons mark whether the service accepts appointments and walk-ins. getView reuses
 * recycled rows through a holder stored in the row's tag and converts the wait from seconds to a
 * clock-style string. It sets every view on each call, so recycled rows carry nothing over.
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
import com.evmenix.cvm2app1.model.ServicesInfoOut;

import java.util.ArrayList;

public class ServicesInfoAdapter extends ArrayAdapter<ServicesInfoOut> {
	private Context context;
	private ArrayList<ServicesInfoOut> services;
	public ServicesInfoAdapter(Context context, int resource, ArrayList<ServicesInfoOut> objects) {
		super(context, resource, objects);
		this.context=context;
		this.services=objects;
	}



	public int getCount() {
		return services.size();

	}
	public class ServiceViewHolder{
		private  TextView nameView,countView,waitTimeView;
		private  ImageView appointmentIconView,walkInIconView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ServiceViewHolder viewHolder;
		if (convertView==null) {
			viewHolder=new ServiceViewHolder();
			LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView= inflater.inflate(R.layout.item_service_info,null);
			viewHolder.nameView=convertView.findViewById(R.id.tv_serviceItem);
			viewHolder.waitTimeView=convertView.findViewById(R.id.tv_waitTIme);
			viewHolder.countView=convertView.findViewById(R.id.tv_customerCount);
			viewHolder.appointmentIconView=convertView.findViewById(R.id.tv_app_icon);
			viewHolder.walkInIconView=convertView.findViewById(R.id.tv_walk_in_icon);
			convertView.setTag(viewHolder);

		}else{
			viewHolder=(ServiceViewHolder)convertView.getTag();

		}

		int waitTimeInSeconds=services.get(position).getServiceStatistics().getAverageWaitingTimeForWalkIn();

		String timeStr ;
		// A positive wait becomes h:mm:ss when it is at least an hour, else m:ss; 3725 s gives
		// 1:02:05 and 125 s gives 2:05. Zero or a negative wait shows a dash.
		if(waitTimeInSeconds>0) {
			int sec = waitTimeInSeconds%60;
			int min = (waitTimeInSeconds/60)%60;
			int hrs = waitTimeInSeconds/3600;

			if(hrs>0)
				timeStr = String.format("%d:%02d:%02d", hrs, min, sec);
			else
				timeStr = String.format("%d:%02d", min, sec);
		}else{
			timeStr = "-";
		}


		viewHolder.nameView.setText(AppUtils.getServiceName(context,services.get(position).getService()));
		viewHolder.waitTimeView.setText(timeStr);
		// A negative count shows a dash instead of a number.
		if(services.get(position).getServiceStatistics().getNumberOfWaitingCustomersForWalkIn()<0)
			viewHolder.countView.setText("-");
		else
			viewHolder.countView.setText(services.get(position).getServiceStatistics().getNumberOfWaitingCustomersForWalkIn().toString());
		if(services.get(position).getValidForAppointment()){
			viewHolder.appointmentIconView.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE rather than GONE keeps the icon's space in the layout; both outcomes are
			// set explicitly so a recycled row never keeps the old state.
			viewHolder.appointmentIconView.setVisibility(View.INVISIBLE);
		}

		if(services.get(position).getValidForWalkIn()){
			viewHolder.walkInIconView.setVisibility(View.VISIBLE);
		}else{
			viewHolder.walkInIconView.setVisibility(View.INVISIBLE);
		}


		return convertView;

	}
}
