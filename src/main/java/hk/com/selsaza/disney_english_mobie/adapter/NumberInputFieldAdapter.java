/*
 * Supplies one button per string in the list to a grid or list view, and passes each click, with
 * its position, to a single listener that can be set at any time.
 */
package hk.com.selsaza.disney_english_mobie.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import hk.com.selsaza.disney_english_tv.R;

import java.util.List;

/**
 * 授权码数字键盘
 */
public class NumberInputFieldAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<String> mNumbers;
	private OnMyItemClickListener mListener;

	public NumberInputFieldAdapter(Context context, List<String> numbers) {
		mInflater = LayoutInflater.from(context);
		mNumbers = numbers;
	}

	public void setOnMyItemClickListener(OnMyItemClickListener listener) {
		mListener = listener;
	}

	@Override
	public int getCount() {
		return mNumbers.size();
	}

	@Override
	public Object getItem(int position) {
		return mNumbers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as it is, so its text and click listener are set again on
		// every bind to match the new position.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_input_number, parent, false);
		}
		Button button = (Button) convertView.findViewById(R.id.number_btn);
		button.setText(mNumbers.get(position));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at click time, so one set after binding still gets clicks;
				// with none set, clicks do nothing.
				if (mListener != null) {
					mListener.onClick(v, position);
				}
			}
		});
		return convertView;
	}

	public interface OnMyItemClickListener {
		void onClick(View view, int position);
	}
}
