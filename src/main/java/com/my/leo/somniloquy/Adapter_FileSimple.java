package com.my.leo.somniloquy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * List adapter over the shared SimpleFileM.paths list; it holds no data of its own, so the list
 * must not change without the adapter being notified.
 */
public class Adapter_FileSimple extends BaseAdapter {
	private LayoutInflater mInflater;
	private Bitmap mFolderIcon, mWavIcon;

	public Adapter_FileSimple(Context context) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
		// Both icons are decoded once here and shared by every row, so getView never decodes a
		// bitmap.
		mFolderIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.file_folder);
		mWavIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.wav);
	}

	/**
	 * The number of items in the list is the number of paths.
	 * 
	 * @see android.widget.ListAdapter#getCount()
	 */
	public int getCount() {
		// Row count follows the shared path list directly, so an empty list yields an empty view.
		return SimpleFileM.paths.size();
	}

	/**
	 * Returns the path stored at the given position.
	 * 
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	public Object getItem(int position) {
		return SimpleFileM.paths.get(position);
	}

	/**
	 * Use the array index as a unique id.
	 * 
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the path list is reordered.
		return position;
	}

	/**
	 * Make a view to hold each row.
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary calls
		// to findViewById() on each row.
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no
		// need to re-inflate it.
		// We only inflate a new View when the view supplied by ListView is
		// null.
		if (convertView == null) {
			// A row inflated here keeps its ViewHolder in the tag; recycled rows rely on that tag
			// being present.
			convertView = mInflater.inflate(R.layout.ada_file_row, null);

			// Creates a ViewHolder and store references to the children
			// views we want to bind data to.
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.wavetime = (TextView) convertView.findViewById(R.id.text2);
			holder.wavesize = (TextView) convertView.findViewById(R.id.text1);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.SqlitViewLayout = (LinearLayout) convertView.findViewById(R.id.sqviewlayout);
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) convertView.getTag();
		}

		// Change background color on selected item ===============================
		if (position == SimpleFileM.file_view_position) {
			holder.SqlitViewLayout.setBackgroundColor(Color.YELLOW);
			holder.text.setTextColor(Color.BLACK);
			holder.wavesize.setTextColor(Color.BLACK);
			holder.wavetime.setTextColor(Color.BLACK);

		} else {
			// This literal has a zero alpha byte, so the row background is fully transparent.
			holder.SqlitViewLayout.setBackgroundColor(0xEEDD82);
			holder.text.setTextColor(Color.WHITE);
			holder.wavesize.setTextColor(Color.WHITE);
			holder.wavetime.setTextColor(Color.WHITE);

		}

		// Guards against a position past the end if the shared list shrank before the list view
		// refreshed.
		if (position < SimpleFileM.paths.size()) {
			// Bind the data efficiently with the holder.
			File f = new File(SimpleFileM.paths.get(position).toString());
			String temp = f.getName();

			holder.text.setText(temp);

			// Set File icons
			if (f.isDirectory()) {
				holder.icon.setImageBitmap(mFolderIcon);
				// Directory rows show no size or time; clearing them keeps a recycled file row's
				// text off a folder.
				holder.wavesize.setText("");
				holder.wavetime.setText("");
			} else {
				long temp_size = f.length();
				String[] size = fileSize(temp_size);

				holder.icon.setImageBitmap(mWavIcon);
				holder.wavesize.setText(size[0] + size[1]);

				// Convert long date to Date Time string
				String dateString = DateFormat.format("MM/dd/yyyy hh:mm:ss aaa", new Date(f.lastModified())).toString();
				holder.wavetime.setText(dateString);
			}
		}

		return convertView;
	}

	private class ViewHolder {
		LinearLayout SqlitViewLayout;
		TextView text;
		TextView wavetime;
		TextView wavesize;
		ImageView icon;
	}

	/**
	 * Scales a byte count to B, KB or MB with integer division, so fractions are dropped: 1536
	 * gives "1" "KB", 5,000,000 gives "4" "MB". Returns {number, unit}.
	 */
	private String[] fileSize(long size) {
		String temp_unit = "B";
		String reblocks[] = new String[2];

		// Convert filesize to KB~MB
		if (size >= 1024) {
			temp_unit = "KB";
			size = size / 1024;
			if (size >= 1024) {
				size = size / 1024;
				temp_unit = "MB";
			}
		}

		// Text fomate to comma
		DecimalFormat formatter = new DecimalFormat();
		// Groups digits in threes, so a large MB value reads like 2,048.
		formatter.setGroupingSize(3);
		reblocks[0] = formatter.format(size);
		reblocks[1] = temp_unit;

		return reblocks;
	}
}
