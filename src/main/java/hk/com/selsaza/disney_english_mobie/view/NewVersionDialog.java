/*
 * Builds a full-screen, title-less prompt announcing a new app version, with update and close
 * buttons. create() inflates the layout and looks up the two text views and both buttons. It then
 * binds the positive listener to the update button and the negative listener to the close button.
 * Listeners must be set before create(), while setUpdateContent and setVersionInfo write straight
 * into the looked-up views and so work only after create(). Touching outside cancels the dialog,
 * and key-down events go to PenCodeHandler.
 */
package hk.com.selsaza.disney_english_mobie.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import hk.com.selsaza.disney_english_tv.R;
import hk.com.selsaza.disney_english_tv.key.PenCodeHandler;

public class NewVersionDialog extends Dialog {

	private Builder mBuilder;

	protected NewVersionDialog(Context context, Builder builder) {
		super(context);
		this.mBuilder = builder;
	}

	protected NewVersionDialog(Context context, int theme, Builder builder) {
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
		/**
		 * These view references stay null until initView runs inside create().
		 */
		private TextView mContentTextView = null;
		private TextView mVersionTextView = null;

		private Context mContext;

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

		/**
		 * Writes into the view found during create(), so calling it on a Builder before create()
		 * dereferences a null field; it returns the Builder so calls can chain.
		 */
		public Builder setUpdateContent(String text) {
			this.mContentTextView.setText(text);
			return this;
		}
		
		public Builder setVersionInfo(String text) {
			this.mVersionTextView.setText(text);
			return this;
		}

		/**
		 * Looks the views up on the dialog after the layout has been attached; looking them up
		 * earlier would return null.
		 */
		private void initView(final Dialog dialog) {
		
			mContentTextView = (TextView) dialog.findViewById(R.id.update_content_textview);
			mVersionTextView = (TextView) dialog.findViewById(R.id.version_textview);
			mPositiveButton = (Button) dialog.findViewById(R.id.update_btn);
			mNegativeButton = (ImageButton) dialog.findViewById(R.id.close_btn);

			// Setup runs after the lookups because it attaches listeners to the buttons just
			// found.
			setupNegativeButton(dialog);
			setupPositiveButton(dialog);
			
			dialog.setCanceledOnTouchOutside(true);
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
				// The update button reports BUTTON_POSITIVE together with the dialog, so the
				// listener can dismiss or otherwise act on it.
				mPositiveButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mPositiveClickListener.onClick(dialog,
								DialogInterface.BUTTON_POSITIVE);
					}
				});
			}
		}
		
		public ImageButton getNegativeButton(){
			return mNegativeButton;
		}

		public Button getPositiveButton(){
			return mPositiveButton;
		}

		/**
		 * Each call makes a new dialog and rebinds this Builder's view fields to it, so after a
		 * second create() the setters and getters address only the newer dialog.
		 */
		public NewVersionDialog create() {
			NewVersionDialog dialog = new NewVersionDialog(
					mContext, R.style.DialogFullScreen, this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View v = inflater.inflate(R.layout.dialog_new_version, null);
			dialog.setContentView(v);
			initView(dialog);

			return dialog;

		}

	}

}
