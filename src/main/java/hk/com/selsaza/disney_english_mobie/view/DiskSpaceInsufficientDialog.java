/*
 * Builds a full-screen, title-less notice about insufficient disk space, with a close image button
 * bound to the negative listener. Callers set listeners on Builder. Then create() inflates the
 * layout, attaches it to a new dialog and runs initView, which binds the close button and key
 * handling; the Builder stays reachable through getBuilder(). Because listeners are read inside
 * create(), they must be set before it is called. Touching outside the dialog cancels it, and
 * key-down events go to PenCodeHandler.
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

import hk.com.selsaza.disney_english_tv.R;
import hk.com.selsaza.disney_english_tv.key.PenCodeHandler;

public class DiskSpaceInsufficientDialog extends Dialog {

	/**
	 * Kept so that callers holding only the dialog can reach the views found during create().
	 */
	private Builder mBuilder;

	protected DiskSpaceInsufficientDialog(Context context,
			Builder builder) {
		super(context);
		this.mBuilder = builder;
	}

	protected DiskSpaceInsufficientDialog(Context context, int theme,
			Builder builder) {
		super(context, theme);
		this.mBuilder = builder;
	}
	
	public Builder getBuilder(){
		return mBuilder;
	}

	public static class Builder {

		/**
		 * Listeners receive the dialog and a DialogInterface button constant; if one is left null,
		 * the matching view gets no click listener.
		 */
		OnClickListener mNegativeClickListener = null;
		OnClickListener mPositiveClickListener = null;

		private ImageButton mNegativeButton = null;
		private Button mPositiveButton = null;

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
		 * Runs after setContentView, because findViewById only finds views once the layout is
		 * attached.
		 */
		private void initView(final Dialog dialog) {
			mNegativeButton = (ImageButton) dialog.findViewById(R.id.close_btn);
			setupNegativeButton(dialog);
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
			// Without a negative listener the close button gets no handler from this code, though
			// the dialog still cancels on an outside touch.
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
		 * Returns null until create() has run, because the view is looked up there.
		 */
		public ImageButton getNegativeButton(){
			return mNegativeButton;
		}

		public Button getPositiveButton(){
			return mPositiveButton;
		}

		public DiskSpaceInsufficientDialog create() {
			DiskSpaceInsufficientDialog dialog = new DiskSpaceInsufficientDialog(
					mContext, R.style.DialogFullScreen, this);
			// The no-title request must come before setContentView, as Android requires for window
			// features.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View v = inflater.inflate(R.layout.dialog_disk_space_insufficient, null);
			dialog.setContentView(v);
			initView(dialog);

			return dialog;

		}

	}

}
