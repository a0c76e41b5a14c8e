/*
 * Shows and edits the user's profile: name, location, biography and avatar. onCreateView inflates
 * the view and attaches the two click listeners built in the constructor. onViewCreated then fills
 * the fields from MyApplication through refreshProfile. An avatar choice starts in
 * ImageSelectClickListener and comes back in onActivityResult, which unpacks or decodes the
 * returned bitmap, resizes it, saves it and redisplays it. The getters and isNameValid read the
 * live text fields, so they depend on onCreateView having run.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

public final class MyProfileFragment extends Fragment {
	// UI.
	private ImageButton userImageButton;
	private Button reviewBooksButton;
	private EditText nameField;
	private EditText locationField;
	private EditText biographyField;
	private View.OnClickListener imageSelectListener;
	private View.OnClickListener reviewBooksClickListener;

	/**
	 * Both listeners keep a reference to this fragment and check its state only when clicked, so
	 * they can be built here before any view exists.
	 */
	public MyProfileFragment() {
		super();
		imageSelectListener = new ImageSelectClickListener(this);
		reviewBooksClickListener = new ReviewBooksClickListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragment = inflater.inflate(R.layout.fragment_my_profile,
				container, false);

		userImageButton = (ImageButton) fragment.findViewById(R.id.user_image);
		reviewBooksButton = (Button) fragment
				.findViewById(R.id.btn_review_my_books);
		nameField = (EditText) fragment.findViewById(R.id.txtName);
		locationField = (EditText) fragment.findViewById(R.id.txtLocation);
		biographyField = (EditText) fragment.findViewById(R.id.txtBiography);

		userImageButton.setOnClickListener(imageSelectListener);
		reviewBooksButton.setOnClickListener(reviewBooksClickListener);

		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		refreshProfile();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		Activity activity = null;
		try {
			if (!isAdded())
				return;
			if (isDetached())
				return;
			activity = getActivity();

			// Only request code 2348 with RESULT_OK is handled; any other code or a cancelled
			// result is ignored, and exceptions inside are only logged.
			if (requestCode == 2348) {
				if (resultCode == Activity.RESULT_OK) {
					if (data == null) {
						Toast.makeText(
								activity,
								activity.getString(R.string.error_getting_image),
								Toast.LENGTH_SHORT).show();
					} else {
						Bitmap bitmap = null;
						// Get the selected picture.
						Uri originalURI = data.getData();
						// With no URI, the picture is looked for as a Bitmap parcelable under the
						// "data" extra. A missing extras bundle shows an error and logs the extras
						// description; a missing bitmap leaves bitmap null for the check below.
						if (originalURI == null) {
							// Try to get the thumbnail embedded in the Intent.
							if (data.getExtras() != null) {
								Bitmap myPic = (Bitmap) data.getExtras()
										.getParcelable("data");
								if (myPic != null) {
									bitmap = BookWriterTools
											.resizeCoverBitmap(
													myPic,
													300);
								}
							}
							else {
								BookWriterTools
										.showErrorMessage(
												activity,
												activity.getString(R.string.error_getting_image),
												null);
								String description = "null";
								if (data != null)
									description = BookWriterTools
											.getExtrasString(data);
								BookWriterTools
										.logMessage(
												activity,
												"BW.FragmentMyProfile.onActivityResult2",
												"data : " + description);
							}
						} else {
							// A returned URI is decoded through decodeImageUri; a null decode
							// leaves bitmap null and falls through to the error below.
							Bitmap myPic = BookWriterTools.decodeImageUri(activity,
									originalURI);
							if (myPic != null)
								bitmap = BookWriterTools
										.resizeCoverBitmap(
												myPic,
												300);
						}
						if (bitmap != null) {
							// After a successful save, the button is refreshed through
							// showUserImage, which reads the avatar back from MyApplication
							// instead of using this bitmap.
							if (BookWriterTools.saveUserImage(activity, bitmap)) {
								showUserImage(activity);
							} else {
								BookWriterTools.showErrorMessage(activity, activity
										.getString(R.string.error_writing_image),
										null);
							}
						} else {
							// Could not get image from the result.
							BookWriterTools.showErrorMessage(activity,
									activity.getString(R.string.error_getting_image),
									null);
						}
					}
				}
			}
		} catch (final Exception e) {
			BookWriterTools.logException(activity,
					"BW.FragmentMyProfile.onActivityResult1", e);
		}
	}

	/**
	 * Each getter returns null before onCreateView has set its field, and the current text
	 * afterwards.
	 */
	public String getName() {
		return nameField != null ? nameField.getText().toString() : null;
	}
	
	public String getLocation() {
		return locationField != null ? locationField.getText().toString() : null;
	}
	
	public String getBiography() {
		return biographyField != null ? biographyField.getText().toString() : null;
	}

	/**
	 * A null avatar clears the button image, so an earlier picture is not left showing.
	 */
	private void showUserImage(final Activity activity) {
		try {
			Bitmap bitmap = MyApplication.getUserAvatar(activity);
			if (bitmap != null)
				userImageButton.setImageBitmap(bitmap);
			else
				userImageButton.setImageBitmap(null);
		} catch (Exception e) {
			BookWriterTools.logException(activity,
					"BW.FragmentMyProfile.showUserImage", e);
		}
	}

	/**
	 * Needs nameField set by onCreateView, otherwise it throws. A name is valid from five
	 * characters, so "abcd" fails and "abcde" passes.
	 */
	public boolean isNameValid() {
		return nameField.getText().length() >= 5;
	}

	/**
	 * Does nothing unless the fragment is added and not detached. Each call reloads the fields and
	 * avatar from MyApplication, overwriting unsaved edits in the text fields.
	 */
	public void refreshProfile() {
		FragmentActivity activity = null;
		if (isAdded() && !isDetached()) {
			try {
				activity = getActivity();

				nameField.setText(MyApplication.getUserName(activity));
				locationField.setText(MyApplication.getUserLocation(activity));
				biographyField.setText(MyApplication.getUserDescription(activity));

				showUserImage(activity);
			} catch (Exception e) {
				BookWriterTools.logException(activity,
						"BW.FragmentMyProfile.refreshProfile", e);
			}
		}
	}
}
