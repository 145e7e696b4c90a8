/*
 * Builds a full-screen, title-less notice that no downloaded book exists, with an optional custom
 * message and a close button. setMessage only stores the text. create() then inflates the layout,
 * and initView copies that text into the message view, so the message must be set before create().
 * A null or empty message leaves the layout's own text in place. The close button reports
 * BUTTON_NEGATIVE to the negative listener if one was set; outside touches cancel the dialog, and
 * key-down events go to PenCodeHandler.
 */
package hk.com.selsaza.disney_english_mobie.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import hk.com.selsaza.disney_english_tv.R;
import hk.com.selsaza.disney_english_tv.key.PenCodeHandler;

public class NoneBookDialog extends Dialog {

	private Builder mBuilder;

	protected NoneBookDialog(Context context, Builder builder) {
		super(context);
		this.mBuilder = builder;
	}

	protected NoneBookDialog(Context context, int theme, Builder builder) {
		super(context, theme);
		this.mBuilder = builder;
	}
	
	public Builder getBuilder(){
		return mBuilder;
	}

	public static class Builder {

		OnClickListener mNegativeClickListener = null;
		OnClickListener mPositiveClickListener = null;

		private ImageButton mNegativeButton = null;
		private Button mPositiveButton = null;

		private Context mContext;
		/**
		 * Text held until create(); setting it afterwards does not change a dialog already built.
		 */
		private String mMessage;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setPositiveButton(OnClickListener listener) {
			this.mPositiveClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(OnClickListener listener) {
			this.mNegativeClickListener = listener;
			return this;
		}
		
		public Builder setMessage(String text) {
			this.mMessage = text;
			return this;
		}

		private void initView(final Dialog dialog) {
			mNegativeButton = (ImageButton) dialog.findViewById(R.id.close_btn);
			
			TextView messageTv = (TextView) dialog.findViewById(R.id.message);
			// TextUtils.isEmpty is true for both null and "", so an unset message keeps whatever
			// text the layout defines.
			if (!TextUtils.isEmpty(mMessage)) {
				messageTv.setText(mMessage);
			}
			
			setupNegativeButton(dialog);
			// Canceling on an outside touch closes the dialog without calling the negative
			// listener, which is bound only to the close button.
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnKeyListener(new OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Only key-down events are forwarded; whether the dialog consumes one depends
					// on what PenCodeHandler.put returns.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						return PenCodeHandler.getInstance().put(event);
					}
					return false;
				}
			});
		}

		private void setupNegativeButton(final Dialog dialog) {
			if (mNegativeClickListener != null) {
				mNegativeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mNegativeClickListener.onClick(dialog,
								DialogInterface.BUTTON_NEGATIVE);
					}
				});
			}
		}

		private void setupPositiveButton(final Dialog dialog) {
			if (mPositiveClickListener != null) {
				mPositiveButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mPositiveClickListener.onClick(dialog,
								DialogInterface.BUTTON_POSITIVE);
					}
				});
			}
		}
		
		/**
		 * Null until create() has looked the button up.
		 */
		public ImageButton getNegativeButton(){
			return mNegativeButton;
		}

		public Button getPositiveButton(){
			return mPositiveButton;
		}

		/**
		 * The DialogFullScreen theme is applied at construction, and requestWindowFeature comes
		 * before setContentView, as Android requires.
		 */
		public NoneBookDialog create() {
			NoneBookDialog dialog = new NoneBookDialog(
					mContext, R.style.DialogFullScreen, this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View v = inflater.inflate(R.layout.dialog_none_downloaded_book, null);
			dialog.setContentView(v);
			initView(dialog);

			return dialog;

		}

	}

}
