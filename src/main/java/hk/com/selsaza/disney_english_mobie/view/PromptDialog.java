/*
 * Builds a full-screen, title-less message dialog with a content text view and a close button.
 * create() inflates the layout, and initView looks up both views and binds the negative listener
 * to the close button. The Builder keeps the text view, so the dialog's setMessage can change the
 * text after creation. Outside touches cancel the dialog, and key-down events go to
 * PenCodeHandler.
 */
package hk.com.selsaza.disney_english_mobie.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import hk.com.selsaza.disney_english_tv.R;
import hk.com.selsaza.disney_english_tv.key.PenCodeHandler;

public class PromptDialog extends Dialog {

	private Builder mBuilder;

	protected PromptDialog(Context context, Builder builder) {
		super(context);
		this.mBuilder = builder;
	}

	protected PromptDialog(Context context, int theme, Builder builder) {
		super(context, theme);
		this.mBuilder = builder;
	}
	
	/**
	 * Relies on the text view looked up in create(); if the same Builder later created another
	 * dialog, this updates that later dialog's text instead.
	 */
	public void setMessage(String text){
		mBuilder.getContentTextView().setText(text);
	}
	
	public Builder getBuilder(){
		return mBuilder;
	}

	public static class Builder {

		OnClickListener mNegativeClickListener = null;

		private ImageButton mNegativeButton = null;
		private TextView mContentTextView = null;

		private Context mContext;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setNegativeButton(OnClickListener listener) {
			this.mNegativeClickListener = listener;
			return this;
		}

		private void initView(final Dialog dialog) {
			mNegativeButton = (ImageButton) dialog.findViewById(R.id.close_btn);
			setupNegativeButton(dialog);
			dialog.setCanceledOnTouchOutside(true);
			// Looked up after setContentView so that it resolves; this is the view that setMessage
			// and getContentTextView expose.
			mContentTextView = (TextView) dialog.findViewById(R.id.content_tv);
			dialog.setOnKeyListener(new OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						return PenCodeHandler.getInstance().put(event);
					}
					return false;
				}
			});
		}

		private void setupNegativeButton(final Dialog dialog) {
			// Without a negative listener the close button gets no handler from this code.
			if (mNegativeClickListener != null) {
				mNegativeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mNegativeClickListener.onClick(dialog,
								DialogInterface.BUTTON_NEGATIVE);
					}
				});
			}
		}

		public TextView getContentTextView() {
			return mContentTextView;
		}

		public ImageButton getNegativeButton() {
			return mNegativeButton;
		}

		/**
		 * Order matters here: the no-title request precedes setContentView, and initView follows
		 * it so its view lookups succeed.
		 */
		public PromptDialog create() {
			PromptDialog dialog = new PromptDialog(mContext,
					R.style.DialogFullScreen, this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View v = inflater.inflate(R.layout.dialog_prompt, null);
			dialog.setContentView(v);
			initView(dialog);

			return dialog;

		}

	}

}
