/*
 * Shows a keypad dialog for entering a four-digit code. Builder.create inflates the layout, binds
 * four code buttons and a ten-key grid, and registers the builder for the grid adapter's clicks.
 * Each key press writes its digit into the next code button, appends it to the typed string, and
 * restarts a 350 ms delayed runnable on the supplied Handler. When that runnable finds all four
 * slots filled, it reports the code to the OnTypingFinishListener and clears the input. Dismissing
 * the dialog also clears the input before forwarding to the caller's dismiss listener.
 */
package hk.com.selsaza.disney_english_mobie.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import hk.com.selsaza.disney_english_mobie.adapter.NumberInputFieldAdapter;
import hk.com.selsaza.disney_english_tv.R;

import java.util.ArrayList;
import java.util.List;

public class AuthorizeCodeDialog extends Dialog{
	
	private static final String TAG = AuthorizeCodeDialog.class.getSimpleName();	
	
	/**
	 * Kept so getBuilder can reach the listeners and typing state after create.
	 */
	private Builder mBuilder;

	protected AuthorizeCodeDialog(Context context, Builder builder) {
		super(context);
		mBuilder = builder;
	}
	
	protected AuthorizeCodeDialog(Context context, int theme, Builder builder) {
		super(context, theme);
		mBuilder = builder;
	}
	
	public Builder getBuilder() {
		return mBuilder;
	}

	public static class Builder implements AdapterView.OnItemSelectedListener, NumberInputFieldAdapter.OnMyItemClickListener {

		/**
		 * Delay in milliseconds between the latest key press and the check that reports a complete
		 * code.
		 */
		private static final long HIDE_INTERVAL = 350;
		
		/**
		 * Its length fixes the code length; both the finish check and the press guard compare the
		 * typing index with it.
		 */
		static final int[] CODE_BTN_IDS = {
			R.id.code_btn1,
			R.id.code_btn2,
			R.id.code_btn3,
			R.id.code_btn4,
		};
		
		/**
		 * Indexed by grid position, so position 9 enters the digit 0.
		 */
		private static final String[] NUMBER_TEXTS = {
			"1", "2", "3", "4", "5", "6", "7", "8", "9", "0",
		};
		private Context mContext;
		private Button[] mCodeButtons;
		private GridView mGridView;
		DialogInterface.OnDismissListener mDismissListener;
		OnTypingFinishListener mListener;
		/**
		 * Index of the next code button to fill, from 0 to 4; at 4 the code is complete and
		 * further presses are ignored.
		 */
		int mCurrentTypingIdx = 0;
		String mTypedCodes = "";
		
		private Handler mHander;
		private List<String> mNumberList;
    	
		public Builder(Context context, Handler handler) {
			mContext = context;
			mHander = handler;
		}
		
        /**
         * Must run before reset or any key press, since both use mCodeButtons; create calls it
         * after setContentView so findViewById can find the buttons.
         */
        private void initView(Dialog dialog) {
        	mCodeButtons = new Button[CODE_BTN_IDS.length];
        	
        	int i;
        	for (i = 0; i < mCodeButtons.length; i++) {
        		mCodeButtons[i] = (Button) dialog.findViewById(CODE_BTN_IDS[i]);
        	}
        	
        	mNumberList = new ArrayList<String>();
			for (i = 0; i < NUMBER_TEXTS.length; i++) {
				mNumberList.add(NUMBER_TEXTS[i]);
			}
			
			NumberInputFieldAdapter adapter = new NumberInputFieldAdapter(mContext, mNumberList);
			mGridView = (GridView) dialog.findViewById(R.id.grid_view);
			mGridView.setAdapter(adapter);
			adapter.setOnMyItemClickListener(this);
			
			// Registering here replaces any dismiss listener set directly on the dialog, so
			// callers register through Builder.setOnDismissListener, which is called after reset.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					reset();
					if (mDismissListener != null) {
						mDismissListener.onDismiss(dialog);
					}
				}
			});
			dialog.setCanceledOnTouchOutside(true);
		}
        
        /**
         * Returns the builder for chaining; the listener is read only when a code completes, so it
         * can also be set after create.
         */
        public Builder setOnTypingFinishListener(OnTypingFinishListener listener) {
        	final OnTypingFinishListener oldListener = mListener;
        	if (listener != oldListener) {
        		mListener = listener;
        	}
        	return this;
        }
        
        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        	final DialogInterface.OnDismissListener oldListener = mDismissListener;
        	if (listener != oldListener) {
        		mDismissListener = listener;
        	}
        	return this;
        }
        
		public AuthorizeCodeDialog create() {
			final AuthorizeCodeDialog dialog = new AuthorizeCodeDialog(mContext, R.style.Dialog, this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_authorize_login, null);
			dialog.setContentView(v);
			dialog.getWindow().setGravity(Gravity.CENTER);
			initView(dialog);
			return dialog;
		}
		
		/**
		 * Also cancels a pending finish check, so dismissing within 350 ms of the fourth digit
		 * reports nothing.
		 */
		final void reset() {
			mCurrentTypingIdx = 0;
			mTypedCodes = "";
			mHander.removeCallbacks(mUpdateUiRunnable);
			for (int i = 0; i < mCodeButtons.length; i++) {
				mCodeButtons[i].setBackgroundResource(R.drawable.ic_passwd_normal);
				mCodeButtons[i].setText("");
			}
		}
		
		private Runnable mUpdateUiRunnable = new Runnable() {
			
			@Override
			public void run() {
				// Example: presses 1, 2, 3, 4 leave the index at 4 and mTypedCodes at "1234", so
				// onFinish receives "1234" and the slots are cleared; with fewer than four digits
				// the runnable does nothing.
				if (mCurrentTypingIdx == CODE_BTN_IDS.length) {
					if (mListener != null) {
						mListener.onFinish(mTypedCodes);
					}
					reset();
				}
			}
		};
		
		private void onNumberBtnClicked(int position) {
			// Ignores presses after the fourth digit until reset clears the slots.
			if (mCurrentTypingIdx == mCodeButtons.length) {
				return;
			}
			String input = NUMBER_TEXTS[position];
			mCodeButtons[mCurrentTypingIdx++].setText(input);
			mTypedCodes += input;
			// Removing before posting restarts the delay, so the check runs once, 350 ms after the
			// latest press.
			if (mHander != null) {
				mHander.removeCallbacks(mUpdateUiRunnable);
				mHander.postDelayed(mUpdateUiRunnable, HIDE_INTERVAL);
			}
		}

		/**
		 * Only logs; selection events never enter digits.
		 */
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			Log.v(TAG, "onItemSelected");
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}

		/**
		 * Adapter click callback; the position indexes NUMBER_TEXTS.
		 */
		@Override
		public void onClick(View view, int position) {
			onNumberBtnClicked(position);
		}

	}

	public interface OnTypingFinishListener {
		
		void onFinish(String codes);
	}
}
