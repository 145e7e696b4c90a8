/*
 * Guards a book deletion behind a small addition quiz. The dialog shows two random numbers and
 * calls the registered callback only when the typed sum matches. Construction, directly or through
 * Builder, inflates the layout and wires the three buttons to onClick. Every show() draws new
 * numbers and clears the answer. A wrong or non-numeric answer shows a toast, clears the field and
 * keeps the dialog open, while a correct one notifies the callback, if set, and dismisses.
 * Key-down events while the dialog has focus are handed to PenCodeHandler.
 */
package hk.com.selsaza.disney_english_mobie.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import hk.com.selsaza.disney_english_tv.R;
import hk.com.selsaza.disney_english_tv.key.PenCodeHandler;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DialogDeleteBook extends Dialog implements View.OnClickListener {

	private static final String TAG = DialogDeleteBook.class.getSimpleName();
	private TextView tv_factor_one, tv_factor_two;
	private EditText et_result;
	private ImageButton btn_refresh_validate_code;
	private Button btn_commit;
	private ImageButton btn_close;
	
	/**
	 * Shared generator for both factors; nextInt(100) yields 0 to 99, so the expected sum lies
	 * between 0 and 198.
	 */
	private Random ran = new Random();
	
	/**
	 * Optional listener told about a correct answer; if it is left null, a correct answer just
	 * dismisses the dialog.
	 */
	private DialogDeleteFileCallback callback;

	public DialogDeleteBook(Context context, int theme) {
		super(context, theme);
		init();
	}

	public DialogDeleteBook(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		// The title feature has to be requested before setContentView, because Android rejects
		// feature requests once content has been added.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_delete_book);
		getWindow().setGravity(Gravity.CENTER);

		tv_factor_one = (TextView) findViewById(R.id.tv_factor_one);
		tv_factor_two = (TextView) findViewById(R.id.tv_factor_two);
		et_result = (EditText) findViewById(R.id.et_result);
		et_result.requestFocus();
		btn_refresh_validate_code = (ImageButton) findViewById(R.id.btn_refresh_validate_code);
		btn_commit = (Button) findViewById(R.id.btn_commit);
		btn_close = (ImageButton) findViewById(R.id.btn_close);
		
		btn_refresh_validate_code.setOnClickListener(this);
		btn_commit.setOnClickListener(this);
		btn_close.setOnClickListener(this);
		
		// Key-down events are passed to PenCodeHandler, and its result decides whether the dialog
		// consumes the key; key-up events are never consumed here.
		setOnKeyListener(new DialogInterface.OnKeyListener() {
			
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

	@Override
	public void show() {
		// Drawing numbers after super.show() means each showing, including a reshow of the same
		// instance, presents a fresh sum with an empty answer field.
		super.show();
		updateText();
	}

	private void updateText() {
		et_result.setText("");
		tv_factor_one.setText(String.valueOf(ran.nextInt(100)));
		tv_factor_two.setText(String.valueOf(ran.nextInt(100)));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_close:
			dismiss();
			break;
		case R.id.btn_refresh_validate_code:
			updateText();
			break;
		case R.id.btn_commit:
			// 校验计算的验证码
			String rs = et_result.getText().toString(); 
			// The pattern accepts only ASCII digits, so a sign, space or decimal point sends the
			// input to the error toast; the empty string also matches the pattern, so the separate
			// empty check is what rejects a blank field.
			Pattern pattern = Pattern.compile("[0-9]*");
			Matcher isNum = pattern.matcher(rs);
			if (rs==null || "".equals(rs.trim()) || isNum.matches()==false) {
				Toast.makeText(getContext(), getContext().getString(R.string.result_error_please_retype), Toast.LENGTH_LONG).show();
				et_result.setText("");
				break;
			}
			int factor1 = Integer.parseInt(tv_factor_one.getText().toString());
			int factor2 = Integer.parseInt(tv_factor_two.getText().toString());
			int result;
			try {
				result = Integer.parseInt(et_result.getText().toString());
			} catch (NumberFormatException e) {
				// too many digits for an int: treat as a wrong answer
				result = -1;
			}
			// With factors 37 and 58 only 95 is accepted, and "095" parses to 95 and passes too;
			// the overflow value -1 can never equal a sum in 0..198.
			if ((factor1 + factor2) != result) {
				Toast.makeText(getContext(), getContext().getString(R.string.result_error_please_retype), Toast.LENGTH_LONG).show();
				et_result.setText("");
				break;
			}
			if (callback!=null) {
				callback.dialogDeleteFileValidateSuccess();
			}
			dismiss();
			break;

		default:
			break;
		}
	}
	
	public void setCallback(DialogDeleteFileCallback callback) {
		this.callback = callback;
	}

	public interface DialogDeleteFileCallback {
		void dialogDeleteFileValidateSuccess();
	}

	/**
	 * Creates the dialog with the R.style.Dialog theme and holds nothing else, so each create()
	 * returns a new, independent dialog.
	 */
	public static class Builder {
		private Context mContext;

		public Builder(Context context) {
			mContext = context;
		}

		public DialogDeleteBook create() {
			return new DialogDeleteBook(mContext,
					R.style.Dialog);
		}

	}

}
