/*
 * Feeds a list of Receive entries to a list view, showing each entry's text and its date as hours,
 * minutes and seconds. The adapter keeps the list it was given rather than a copy, so edits to
 * that list appear once the view refreshes. getView inflates the row layout only when no recycled
 * row is passed. It caches the row's two TextViews in a ViewHolder stored as the row's tag, so
 * reused rows skip the lookups.
 */
package quarero.redo.ble8.readwrite2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talberel.fitapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class DataAdapter extends BaseAdapter {
	private ArrayList<Receive> list;
	private Context context;
	private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

	public DataAdapter(ArrayList<Receive> list, Context context) {
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so an id names whatever entry sits at that index now, not a
		// fixed entry.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.data_list_item, null, false);
			viewHolder.content = (TextView) convertView
					.findViewById(R.id.tv_content);
			viewHolder.date = (TextView) convertView
					.findViewById(R.id.tv_date);
			convertView.setTag(viewHolder);
		} else {
			// A recycled row always carries the ViewHolder set when it was first inflated, because
			// every new row gets its tag above.
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Receive receive = (Receive) getItem(position);
		viewHolder.content.setText(receive.content);
		viewHolder.date.setText(sdf.format(receive.date));

		return convertView;
	}

	/**
	 * Holds one row's views so they are looked up once per inflated row, not on every bind.
	 */
	private class ViewHolder {
		TextView content;
		TextView date;
	}
}
