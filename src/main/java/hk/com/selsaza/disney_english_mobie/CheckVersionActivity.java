/*
 * Shows an upgrade prompt filled from the launching intent's upgrade_desc and version_name extras.
 * Close just finishes, while update opens DownloadApkActivity and finishes.
 */
package hk.com.selsaza.disney_english_mobie;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import hk.com.selsaza.disney_english_tv.R;

public class CheckVersionActivity extends PermissionsActivity implements View.OnClickListener {
	private static final String TAG = CheckVersionActivity.class.getSimpleName();

	private ImageButton mCloseButton;
	private Button mUpdateButton = null;
	private TextView mContentTextView = null;
	private TextView mVersionTextView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_new_version);
		// Views must be bound here because the text views are filled right after from the intent.
		initView();
		Intent data = getIntent();
		if (data != null) {
			String upgradeDesc = data.getStringExtra("upgrade_desc");// 获取更新描述
			String version = data.getStringExtra("version_name");
			// A missing extra comes back null, which leaves the text view empty.
			mContentTextView.setText(upgradeDesc);
			mVersionTextView.setText(version);
		}
	}

	private void initView() {
		mCloseButton = (ImageButton) findViewById(R.id.close_btn);
		mUpdateButton = (Button) findViewById(R.id.update_btn);
		mContentTextView = (TextView) findViewById(R.id.update_content_textview);
		mVersionTextView = (TextView) findViewById(R.id.version_textview);
		mCloseButton.setOnClickListener(this);
		mUpdateButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close_btn:
			finish();
			break;

		case R.id.update_btn:
			Intent intent = new Intent(CheckVersionActivity.this, DownloadApkActivity.class);
			startActivity(intent);
			// Finishing removes the prompt from the back stack, so backing out of the download
			// screen does not return to it.
			finish();
			break;

		default:
			break;
		}
	}
}
