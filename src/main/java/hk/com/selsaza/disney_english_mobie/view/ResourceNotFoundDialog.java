/*
 * Builds a full-screen, untitled dialog from the resource-not-found layout. Callers set listeners
 * on Builder and then call create(), which inflates the layout, sets it as content and only then
 * looks up views in initView. The close image button is wired to the negative listener, and
 * key-down events go to the shared PenCodeHandler singleton. The dialog keeps its builder so
 * callers can reach the button views through getBuilder().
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

public class ResourceNotFoundDialog extends Dialog {

	/**
	 * The builder that created this dialog, exposed so callers can reach its button views.
	 */
	private Builder mBuilder;

	protected ResourceNotFoundDialog(Context context, Builder builder) {
		super(context);
		mBuilder = builder;
	}

	protected ResourceNotFoundDialog(Context context, int theme, Builder builder) {
		super(context, theme);
		mBuilder = builder;
	}

	public Builder getBuilder() {
		return mBuilder;
	}

	public static class Builder {

		private Context mContext;

		/**
		 * A null listener means that button's click is never wired.
		 */
		DialogInterface.OnClickListener mNegativeClickListener = null;
		DialogInterface.OnClickListener mPositiveClickListener = null;

		private ImageButton mNegativeButton = null;
		private Button mPositiveButton = null;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setPositiveButton(
				OnClickListener positiveClickListener) {
			mPositiveClickListener = positiveClickListener;
			return this;
		}

		/**
		 * Must be called before create(), because the listener is only read when create() runs
		 * initView.
		 */
		public Builder setNegativeButton(
				OnClickListener negativeClickListener) {
			mNegativeClickListener = negativeClickListener;
			return this;
		}

		private void initView(final Dialog dialog) {

			// findViewById only works here because create() has already called setContentView; if
			// close_btn were absent, setupNegativeButton would fail on a null button once a
			// listener is set.
			mNegativeButton = (ImageButton) dialog.findViewById(R.id.close_btn);
			setupNegativeButton(dialog);

			dialog.setCanceledOnTouchOutside(true);

			dialog.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Only key-down events are forwarded, so each press reaches the handler once;
					// other actions return false and keep default dialog handling such as Back.
					if (event.getAction() != KeyEvent.ACTION_DOWN) {
						return false;
					}

					if (PenCodeHandler.getInstance().put(event)) {
						return true;
					}

					return false;
				}
			});
		}

		private void setupNegativeButton(final Dialog dialog) {
			if (mNegativeClickListener != null) {
				mNegativeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is not dismissed here, so the listener must dismiss it
						// itself.
						mNegativeClickListener.onClick(dialog,
								DialogInterface.BUTTON_NEGATIVE);
					}
				});
			}
		}

		private void setupPositiveButton(final Dialog dialog) {
			if (mPositiveClickListener != null) {
				mPositiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPositiveClickListener.onClick(dialog,
								DialogInterface.BUTTON_POSITIVE);
					}
				});
			}
		}

		public ImageButton getNegativeButton() {
			return mNegativeButton;
		}
		
		public Button getPositiveButton() {
			return mPositiveButton;
		}

		// 默认使用 setCanceledOnTouchOutside(true)
		// 设置触摸对话框以外的范围视为触摸取消点，既点击对话框之外的地方取消对话框显示
		public ResourceNotFoundDialog create() {
			ResourceNotFoundDialog dialog = new ResourceNotFoundDialog(
					mContext, R.style.DialogFullScreen, this);
			// Android requires window features to be requested before setContentView, which
			// follows.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.dialog_resource_not_found, null);
			dialog.setContentView(view);
			initView(dialog);
			return dialog;
		}
	}

}
