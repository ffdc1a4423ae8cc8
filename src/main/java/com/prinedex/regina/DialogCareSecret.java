/*
 * Builds and tracks the settings screen's dialogs: three variants of a four-button tap-sequence
 * entry dialog and two indeterminate progress dialogs. createDialog builds a dialog for a type and
 * records it in a type-keyed array. popDialog asks the activity to show a type and remembers it,
 * so closeCurrentDialog can dismiss it later. Taps append digits 1 to 4 to a shared 20-slot array,
 * which the Done handler turns into a string and routes by type: checking the old sequence leads
 * to entering a new one, a new entry leads to a confirm dialog, and a matching confirm stores it.
 * initSecretNumbers must run between entries so each starts from an empty array.
 */
package com.prinedex.regina;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Dialog 관리를 위한 관리자 class
 */
public class DialogCareSecret {

	private static final String TAG = "DialogCareSecret";

	/**
	 * Type ids serve as activity dialog ids and as keys of mDialogArray; DIALOG_TYPE_MAX equals
	 * the highest id and is used only as the array's initial capacity.
	 */
	public static final int DIALOG_TYPE_SECRET_WORKSPACE = 1;
	public static final int DIALOG_TYPE_SECRET_CHECK_OLD = 2;
	public static final int DIALOG_TYPE_SECRET_CONFIRM = 3;
	public static final int DIALOG_TYPE_BACKUP_PROGRESS = 4;
	public static final int DIALOG_TYPE_RESTORE_PROGRESS = 5;
	public static final int DIALOG_TYPE_MAX = 5;

	/**
	 * Count of tap-sequence buttons, so mSecretButtons holds indices 0 to 3.
	 */
	private static final int DIALOG_SECRET_WORKSAPCE_BUTTONS = 4;

	private ReginaLauncherSettings mReginaLauncherSettings;
	private LayoutInflater mLayoutInflater;
	private SparseArray<Dialog> mDialogArray; // 팝업창 DB

	private ResourceCare mResCare;

	private SecretDialogFrame mSecretDialogFrame;

	private Dialog mSecretDlg;

	/**
	 * Static, so every instance shares it; it limits the developer-mode flip to once per entry
	 * until initSecretNumbers clears it.
	 */
	private static boolean mHasToggled = false; // Developer Mode Toggled.

	public DialogCareSecret(ReginaLauncherSettings reginaLauncherSettings) {
		mResCare = ResourceCare.getResourceCare(reginaLauncherSettings
				.getApplicationContext());
		mReginaLauncherSettings = reginaLauncherSettings;
		mLayoutInflater = LayoutInflater.from(reginaLauncherSettings);
		mDialogArray = new SparseArray<Dialog>(DIALOG_TYPE_MAX);
		initSecretNumbers();
	}

	private Button mSecretButtonDone; // OK
	private Button mSecretButtonCancel; // Cancel
	private int[] mSecretNumbers; // 입력 중인 비밀번호
	private String mConfirmSecretNumbers; // 재확인을 위해 먼저 입력한 비밀번호
	private Button[] mSecretButtons; // 바탕화면 배치 설정 비밀번호 다이얼로그의 비밀번호 패턴 버튼들 보유 배열
	/**
	 * Next free slot in mSecretNumbers, from 0 up to the array length.
	 */
	private int mSecretNumbersIndex;

	/**
	 * Allocates a fresh zeroed 20-slot array instead of clearing the old one, resets the write
	 * position and re-arms the developer-mode toggle; runs at construction and after each Done or
	 * Cancel.
	 */
	public void initSecretNumbers() {
		mSecretNumbers = new int[20];
		mSecretNumbersIndex = 0;
		mHasToggled = false;
	}

	private int mCurrentDialogType;

	/**
	 * 팝업창 팝업
	 */
	public void popDialog(int dialogType) {
		// Recorded before showing, so closeCurrentDialog later dismisses this type.
		mCurrentDialogType = dialogType;
		mReginaLauncherSettings.showDialog(dialogType);
	}

	/**
	 * 현재 노출되고 있는 Dialog 를 닫습니다.
	 */
	public void closeCurrentDialog() {
		closeDialogByType(mCurrentDialogType);
	}

	/**
	 * type에 매칭되는 Dialog를 찾고 이것이 show 되어 있다면 닫습니다.
	 */
	public void closeDialogByType(int type) {
		// The dialog stays registered under its type: the activity shows the same dialog again
		// without creating it anew.
		if (mDialogArray != null && mDialogArray.size() > 0) {
			Dialog dlg;
			dlg = mDialogArray.get(type);
			if (dlg != null && dlg.isShowing()) {
				dlg.dismiss();
			}
		}
	}

	/**
	 * Shared by the four sequence buttons of whichever secret dialog is current; showSecretDlg
	 * must already have set mSecretDialogFrame.
	 */
	public View.OnClickListener mSecretButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// At most 20 taps are recorded; once the index reaches 20, each further tap shows the
			// limit message and records nothing.
			if (mSecretNumbersIndex < mSecretNumbers.length) {
				SecretPointChecker spc = mSecretDialogFrame
						.getSecretPointChecker();
				// Example: tapping btn03 then btn01 writes 3 into slot 0 and 1 into slot 1,
				// highlights points 2 then 0, and leaves the index at 2; other ids write nothing.
				switch (v.getId()) {
				case R.id.secret_workspace_btn01:
					mSecretNumbers[mSecretNumbersIndex++] = 1;
					spc.selectHighlight(0);
					break;
				case R.id.secret_workspace_btn02:
					mSecretNumbers[mSecretNumbersIndex++] = 2;
					spc.selectHighlight(1);
					break;
				case R.id.secret_workspace_btn03:
					mSecretNumbers[mSecretNumbersIndex++] = 3;
					spc.selectHighlight(2);
					break;
				case R.id.secret_workspace_btn04:
					mSecretNumbers[mSecretNumbersIndex++] = 4;
					spc.selectHighlight(3);
					break;
				}
				// The whole array, unused zero slots included, is converted after every tap, so
				// the check below sees the sequence so far.
				final String passWord = RUtils.convertIntArrayToString(mSecretNumbers);
				// When the entered digits contain a fixed sequence, the stored developer-mode flag
				// is flipped once for this entry, whatever the dialog type.
				if (passWord.contains("131422134") & !mHasToggled) {
					// Toggle and save the developer mode.
					mHasToggled = true;
					final Context appContext = mReginaLauncherSettings
							.getApplicationContext();
					final String prefName = appContext
							.getString(R.string.regina_pref_name);
					SharedPreferences sharedPref = appContext
							.getSharedPreferences(
									prefName,
									Context.MODE_PRIVATE);
					boolean prevMode = sharedPref.getBoolean(
							"regina.launcher.modev", false);
					// Inverts the stored value: false or absent becomes true, and true becomes
					// false.
					boolean modev = false;
					if (prevMode == false) {
						modev = true;
					}
					SharedPreferences.Editor sharedEditor = sharedPref.edit();
					sharedEditor.putBoolean(
							"regina.launcher.modev", modev);
					// commit writes synchronously, so the new flag is stored before the toast
					// appears.
					sharedEditor.commit();
					RUtils.showToast(
							mReginaLauncherSettings.getApplicationContext(), "Developer Mode "
									+ (modev ? "On" : "Off"));
				}
			} else {
				RUtils.showToast(
						mReginaLauncherSettings.getApplicationContext(),
						mReginaLauncherSettings
								.getApplicationContext()
								.getString(R.string.secret_dialog_pass_exceed_msg));
			}

		}
	};

	/**
	 * 배열의 모든 값을 0으로 초기화합니다.
	 */
	private void clearArray(int[] array) {
		// Null or empty arrays are left untouched.
		if (array != null && array.length > 0) {
			final int size = array.length;
			for (int i = 0; i < size; i++)
				array[i] = 0;
		}
	}

	/**
	 * Fills the three title lines for a secret dialog type; any other type leaves them as
	 * inflated.
	 */
	private void changeSecretTitle(Dialog dlg, int type) {
		TextView titleTextView1 = (TextView) dlg
				.findViewById(R.id.dialog_secret_title1);
		TextView titleTextView2 = (TextView) dlg
				.findViewById(R.id.dialog_secret_title2);
		TextView titleTextView3 = (TextView) dlg
				.findViewById(R.id.dialog_secret_title3);
		final int padding = mResCare
				.getDimensionI(R.dimen.secret_dialog_title_padding);

		switch (type) {
		// The new and old-sequence prompts differ only in the highlighted middle line, which is
		// padded on both sides.
		case DIALOG_TYPE_SECRET_WORKSPACE:
			titleTextView1.setText(R.string.secret_dialog_desc_head_tap);
			titleTextView2.setText(R.string.secret_dialog_desc_new);
			titleTextView2
					.setTextColor(mReginaLauncherSettings
							.getResources()
							.getColor(R.color.secret_ws_dialog_text_highlight));
			titleTextView2.setPadding(padding, 0, padding, 0);
			titleTextView3.setText(R.string.secret_dialog_desc_tail);
			break;
		case DIALOG_TYPE_SECRET_CHECK_OLD:
			titleTextView1.setText(R.string.secret_dialog_desc_head_tap);
			titleTextView2.setText(R.string.secret_dialog_desc_old);
			titleTextView2
					.setTextColor(mReginaLauncherSettings
							.getResources()
							.getColor(R.color.secret_ws_dialog_text_highlight));
			titleTextView2.setPadding(padding, 0, padding, 0);
			titleTextView3.setText(R.string.secret_dialog_desc_tail);
			break;
		// Confirm highlights the first line in a second color and blanks the middle line, keeping
		// only left padding.
		case DIALOG_TYPE_SECRET_CONFIRM:
			titleTextView1.setText(R.string.secret_dialog_desc_head_confirm);
			titleTextView1
					.setTextColor(mReginaLauncherSettings
							.getResources()
							.getColor(R.color.secret_ws_dialog_text_highlight2));
			titleTextView2.setText("");
			titleTextView2.setPadding(padding, 0, 0, 0);
			titleTextView3.setText(R.string.secret_dialog_desc_tail);
			break;
		}

	}

	/**
	 * Builds a fresh dialog on each call and overwrites the shared button, frame and dialog
	 * fields, so the shared tap listener always works on the newest frame.
	 */
	private Dialog showSecretDlg(final int type) {
		mSecretDlg = new Dialog(mReginaLauncherSettings, R.style.DialogStyle);
		mSecretButtons = new Button[DIALOG_SECRET_WORKSAPCE_BUTTONS];
		// requestWindowFeature must run before setContentView below, or the framework throws.
		mSecretDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A fully transparent background, so only the inflated frame is drawn.
		mSecretDlg.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.argb(0, 0, 0, 0)));
		mSecretDialogFrame = (SecretDialogFrame) mLayoutInflater.inflate(
				R.layout.dialog_secret_workspace, null);
		FrameLayout subLayout = (FrameLayout) mLayoutInflater.inflate(
				R.xml.secret_dialog_views, null);
		// The sub layout is sized to the available screen area that RUtils computes.
		mSecretDialogFrame.addView(subLayout, new FrameLayout.LayoutParams(
				RUtils.getScreenWidthAvailable(mReginaLauncherSettings),
				RUtils.getScreenHeightAvailable(mReginaLauncherSettings)));
		mSecretButtons[0] = (Button) mSecretDialogFrame
				.findViewById(R.id.secret_workspace_btn01);
		mSecretButtons[0].setOnClickListener(mSecretButtonClickListener);
		mSecretButtons[1] = (Button) mSecretDialogFrame
				.findViewById(R.id.secret_workspace_btn02);
		mSecretButtons[1].setOnClickListener(mSecretButtonClickListener);
		mSecretButtons[2] = (Button) mSecretDialogFrame
				.findViewById(R.id.secret_workspace_btn03);
		mSecretButtons[2].setOnClickListener(mSecretButtonClickListener);
		mSecretButtons[3] = (Button) mSecretDialogFrame
				.findViewById(R.id.secret_workspace_btn04);
		mSecretButtons[3].setOnClickListener(mSecretButtonClickListener);
		mSecretButtonDone = (Button) mSecretDialogFrame
				.findViewById(R.id.secret_workspace_btn_done);
		// Done captures type, so each dialog routes its entry by the type it was built for.
		mSecretButtonDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "showSecretDlg() onClick() type=" + type);
				switch (type) {
				case DIALOG_TYPE_SECRET_WORKSPACE:
					// The first entry of a new sequence is kept as a string for the confirm step.
					// The array is then reset, and the activity drops this managed dialog, so the
					// next showDialog of that id builds it again.
					mConfirmSecretNumbers = RUtils
							.convertIntArrayToString(mSecretNumbers);
					initSecretNumbers();
					mReginaLauncherSettings
							.removeDialog(DIALOG_TYPE_SECRET_WORKSPACE);
					popDialog(DIALOG_TYPE_SECRET_CONFIRM);
					break;
				case DIALOG_TYPE_SECRET_CHECK_OLD:
					final String orgPass = mReginaLauncherSettings
							.getSecretPassword();
					final String reqPass = RUtils
							.convertIntArrayToString(mSecretNumbers);
					// Stored and entered strings must match exactly. On a match the user goes on
					// to enter a new sequence; otherwise the entry is wiped and this
					// non-cancelable dialog stays open for another try.
					if (orgPass.compareTo(reqPass) == 0) {
						initSecretNumbers();
						mReginaLauncherSettings.removeDialog(type);

						popDialog(DIALOG_TYPE_SECRET_WORKSPACE);
					} else {
						initSecretNumbers();
						RUtils.showToast(
								mReginaLauncherSettings,
								mReginaLauncherSettings
										.getApplicationContext()
										.getString(R.string.secret_dialog_check_incorrect));
					}
					break;
				case DIALOG_TYPE_SECRET_CONFIRM:
					final String orgConfirmPass = mConfirmSecretNumbers;
					final String newPass = RUtils
							.convertIntArrayToString(mSecretNumbers);
					// A matching confirm stores the first entry as the password and empties the
					// kept copy. A mismatch wipes only the current entry and keeps the first one,
					// so the user retries just the confirmation.
					if (orgConfirmPass.compareTo(newPass) == 0) {
						initSecretNumbers();
						mReginaLauncherSettings.removeDialog(type);
						mReginaLauncherSettings.setSecretPassword(mConfirmSecretNumbers);
						mConfirmSecretNumbers = "";
						RUtils.showToast(
								mReginaLauncherSettings,
								mReginaLauncherSettings
										.getApplicationContext()
										.getString(R.string.secret_dialog_points_save_success));

					} else {
						initSecretNumbers();
						clearArray(mSecretNumbers);
						RUtils.showToast(
								mReginaLauncherSettings,
								mReginaLauncherSettings
										.getApplicationContext()
										.getString(R.string.secret_dialog_check_incorrect));
					}
					break;
				}
			}
		});
		mSecretButtonCancel = (Button) mSecretDialogFrame
				.findViewById(R.id.secret_workspace_btn_cancel);
		mSecretButtonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel discards the entry and the dialog; a first entry kept in
				// mConfirmSecretNumbers stays until it is overwritten.
				initSecretNumbers();
				mReginaLauncherSettings.removeDialog(type);
			}
		});
		// Neither the back key nor an outside touch closes it, so only Done or Cancel can.
		mSecretDlg.setCancelable(false);
		mSecretDlg.setContentView(mSecretDialogFrame);
		changeSecretTitle(mSecretDlg, type);
		// Replaces any earlier dialog registered under this type.
		mDialogArray.put(type, mSecretDlg);

		return mSecretDlg;
	}

	/**
	 * isDoingBackup picks the message and the registry key: 4 for backup, 5 for restore.
	 */
	private Dialog showBackupProgressDlg(final boolean isDoingBackup) {
		final ProgressDialog progressDialog = new ProgressDialog(
				mReginaLauncherSettings);
		if (isDoingBackup) {
			progressDialog.setTitle(R.string.progress_dlg_title_backup);
			progressDialog.setMessage(mReginaLauncherSettings
					.getApplicationContext().getResources()
					.getString(R.string.progress_dlg_msg_backup));
		} else {
			progressDialog.setTitle(R.string.progress_dlg_title_backup);
			progressDialog.setMessage(mReginaLauncherSettings
					.getApplicationContext().getResources()
					.getString(R.string.progress_dlg_msg_restore));
		}
		// Indeterminate and not cancelable, so it stays until code dismisses it, for example
		// through closeDialogByType.
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		mDialogArray.put(isDoingBackup ? DIALOG_TYPE_BACKUP_PROGRESS
				: DIALOG_TYPE_RESTORE_PROGRESS, progressDialog);

		return progressDialog;
	}

	/**
	 * 인자로 제시된 type에 매칭되는 Dialog를 찾아 반환한다.
	 */
	public Dialog getDialogByType(int type) {
		// Returns null for a type that was never created.
		return mDialogArray.get(type);
	}

	/**
	 * 인자로 제시된 type 을 바탕으로 해당 Dialog를 추가
	 */
	public Dialog createDialog(int type) {
		// Unknown types match no case and return null.
		Dialog dialog = null;

		switch (type) {
		case DIALOG_TYPE_SECRET_WORKSPACE:
		case DIALOG_TYPE_SECRET_CHECK_OLD:
		case DIALOG_TYPE_SECRET_CONFIRM:
			dialog = showSecretDlg(type);
			break;
		case DIALOG_TYPE_BACKUP_PROGRESS:
		case DIALOG_TYPE_RESTORE_PROGRESS:
			// Example: type 5 passes false, which gives the restore message and registration under
			// 5.
			dialog = showBackupProgressDlg(type == DIALOG_TYPE_BACKUP_PROGRESS);
			break;
		}

		return dialog;
	}
}
