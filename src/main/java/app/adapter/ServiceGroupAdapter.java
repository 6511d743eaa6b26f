/*
 * Binds service group entities to grid item views, one text label each. It reuses recycled views
 * through a ServiceHolder stored as the view's tag. An entity whose ID is 0 shows a prompt string
 * asking the user to choose a service group instead of a name.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.AppUtils;

import com.evmenix.cvm2app1.R;
import com.evmenix.cvm2app1.model.TicketingServiceModel;

import java.util.List;

public class ServiceGroupAdapter extends ArrayAdapter<TicketingServiceModel.ServiceGroupsOutEntity> {
    Context context;
    /**
     * Same list given to the superclass; getCount and getView read it directly.
     */
    List<TicketingServiceModel.ServiceGroupsOutEntity> items;


    public ServiceGroupAdapter(Context context, int layoutResourceId, List<TicketingServiceModel.ServiceGroupsOutEntity> data) {
        super(context, layoutResourceId, data);
        this.items = data;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ServiceHolder holder = null;
        if (convertView == null) {
            holder = new ServiceHolder();

            // Inflates with no parent, so the item layout's own root parameters are not applied
            // against the grid.
            LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE));
            convertView = inflater.inflate(R.layout.popup_gridview_item, null);
            holder.setLabel(convertView.findViewById(R.id.lbl));
            convertView.setTag(holder);

        } else {
            holder = (ServiceHolder) convertView.getTag();
        }
        // ID 0 marks the prompt entry; every other entity shows the name AppUtils derives for it.
        if (items.get(position).getID() == 0) {
            holder.getLabel().setText(context.getString(R.string.feedback_dialog_choose_service_group));
        } else {
            holder.getLabel().setText(AppUtils.getServiceGroupName(context, items.get(position)));
        }

        return convertView;
    }


    /**
     * Caches the item's label so a recycled view skips findViewById.
     */
    public class ServiceHolder {
        private TextView label;

        public TextView getLabel() {
            return label;
        }

        public void setLabel(TextView label) {
            this.label = label;
        }
    }
}
