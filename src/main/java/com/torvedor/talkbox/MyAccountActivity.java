/*
 * Edits the user's own profile: first name, last name, email, avatar and password. The fields
 * start from the current account's profile. A picked image is scaled, cropped to a square,
 * JPEG-encoded and kept as Base64 text, and a new password comes back from ChangePasswordActivity.
 * The save button refuses blank fields, then SaveProfileTask sends everything in one request. On
 * success it copies the server's returned values into the profile, the stored password and the
 * user's own contact entry.
 */
package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torvedor.talkbox.view.ProfileImageView;

import java.io.ByteArrayOutputStream;

import unnamed.ApiClient;
import unnamed.AccountResult;
import unnamed.AppGlobals;
import unnamed.Base64Utils;
import unnamed.BitmapUtils;
import unnamed.Contact;
import unnamed.Preferences;

public class MyAccountActivity extends TalkBoxActivity {

	/**
	 * Request codes that onActivityResult switches on, to tell an image pick from a password
	 * change.
	 */
	private static final int REQUEST_PICK_IMAGE = 1;
	
	private static final int REQUEST_CHANGE_PASSWORD = 2;
	
	/**
	 * Dialog ids passed to showDialog; onCreateDialog maps each one to its alert message.
	 */
	private static final int ERROR_FIRST_NAME = 0;
	private static final int ERROR_LAST_NAME = 1;
	private static final int ERROR_EMAIL = 2;
	
	ProfileImageView avatarView;
	EditText firstNameInput;
	EditText lastNameInput;
	EditText emailInput;
	
	/**
	 * The cropped avatar shown in avatarView. avatarKey holds its JPEG bytes as Base64 and is what
	 * the save sends; it stays null until an image is picked, and then null is sent.
	 */
	private Bitmap avatarBitmap;
	private String avatarKey;
	/**
	 * Set from ChangePasswordActivity's result; null means the password is left unchanged.
	 */
	private String newPassword;
	
	
	@Override
	public void onCreate(Bundle savedInstancesState) {
		super.onCreate(savedInstancesState);
		
		if (receiverRegistered) {
			setContentView(R.layout.account_settings);
			
			avatarView = (ProfileImageView) findViewById(R.id.my_avatar);
			// Loaded through the avatar cache, using the stored user id and the profile's avatar
			// URL.
			getAllaRa().getAvatarCache().loadAvatar(
				Preferences.getUserId(),
				getAllaRa().getCurrentAccount().getProfile().getAvatarUrl(),
				avatarView
			);
			
			firstNameInput = (EditText) findViewById(R.id.first_name);
			lastNameInput = (EditText) findViewById(R.id.last_name);
			emailInput = (EditText) findViewById(R.id.email);
			firstNameInput.setText(getAllaRa().getCurrentAccount().getProfile().getFirstName());
			lastNameInput.setText(getAllaRa().getCurrentAccount().getProfile().getLastName());
			emailInput.setText(getAllaRa().getCurrentAccount().getProfile().getEmail());
			
			RelativeLayout pictureLayout = (RelativeLayout) findViewById(R.id.profile_picture);
			pictureLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.setType("image/*");

					startActivityForResult(i, REQUEST_PICK_IMAGE);
				}
			});
			
			RelativeLayout firstNameLayout = (RelativeLayout) findViewById(R.id.layout_first_name);
			firstNameLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The field is looked up inside the clicked row, so it must be a child of that
					// row's layout.
					EditText firstNameInput = (EditText) v.findViewById(R.id.first_name);
					firstNameInput.requestFocus();
					showKeyboard(firstNameInput);
				}
			});
			
			RelativeLayout lastNameLayout = (RelativeLayout) findViewById(R.id.layout_last_name);
			lastNameLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText lastNameInput = (EditText) v.findViewById(R.id.last_name);
					lastNameInput.requestFocus();
					showKeyboard(lastNameInput);
				}
			});

			RelativeLayout emailLayout = (RelativeLayout) findViewById(R.id.layout_email);
			emailLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText emailInput = (EditText) v.findViewById(R.id.email);
					emailInput.requestFocus();
					showKeyboard(emailInput);
				}
			});
			
			RelativeLayout changePassword = (RelativeLayout) findViewById(R.id.change_password);
			changePassword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setClass(MyAccountActivity.this, ChangePasswordActivity.class);
					startActivityForResult(i, REQUEST_CHANGE_PASSWORD);				
				}
			});
		
			Button saveBtn = (Button) findViewById(R.id.save_btn);
			saveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String firstName = firstNameInput.getText().toString();
					String lastName = lastNameInput.getText().toString();
					String email = emailInput.getText().toString();
					
					// The checks run in order (first name, last name, email) and stop at the first
					// blank one. Text of only whitespace counts as blank, but the untrimmed values
					// are what get sent.
					if (firstName.trim().length() == 0) {
						showDialog(ERROR_FIRST_NAME);
					} else if (lastName.trim().length() == 0) {
						showDialog(ERROR_LAST_NAME);
					} else if (email.trim().length() == 0) {
						showDialog(ERROR_EMAIL);
					} else if (checkConnectivity(true)) {
						// The parameter order must match the indexes saveProfile reads.
						// newPassword and avatarKey may be null.
						new SaveProfileTask().execute(
							firstName,
							lastName,
							email,
							newPassword,
							avatarKey
						);
					}
				}
			});
		}
	}
	
	private void showAvatar() 
	{
		avatarView.setImageBitmap(avatarBitmap);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_PICK_IMAGE:
			if (resultCode == RESULT_OK) {
				final Uri uri = data.getData();
					try {
						// The target is a 120 dp square, converted to pixels. decodeBitmap gets
						// the larger of the two sides as its size hint.
						final int outWidth = AppGlobals.dpToPx(120.0F);
						final int outHeight = AppGlobals.dpToPx(120.0F);
						final Bitmap original = BitmapUtils.decodeBitmap(uri, Math.max(outWidth, outHeight));
						int scaledWidth = outWidth;
						int scaledHeight = outHeight;
						// Scale the short side to the target size, then crop the centre square
						if (original.getHeight() > original.getWidth()) {
							// Multiplying before dividing means the integer rounding happens only
							// once. Example with a 240 px target and a 480x640 image: height
							// becomes 640*240/480 = 320, and width stays 240.
							scaledHeight = original.getHeight() * scaledWidth / original.getWidth();
						} else if (original.getHeight() < original.getWidth()) {
							scaledWidth = original.getWidth() * scaledHeight / original.getHeight();
						}
						final Bitmap scaled = Bitmap.createScaledBitmap(original, scaledWidth, scaledHeight, true);
						// Crops the centre by offsetting half the extra length. Continuing the
						// example: x = (240-240)/2 = 0 and y = (320-240)/2 = 40, giving a 240x240
						// square. A square source skips both branches and is cropped at 0,0.
						avatarBitmap = Bitmap.createBitmap(
							scaled, 
							(scaledWidth - AppGlobals.dpToPx(120.0F)) / 2, 
							(scaledHeight - AppGlobals.dpToPx(120.0F)) / 2, 
							AppGlobals.dpToPx(120.0F), 
							AppGlobals.dpToPx(120.0F)
						);
						final ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// JPEG at quality 100, then Base64. This string, not the bitmap, is what
						// SaveProfileTask sends.
						avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						avatarKey = Base64Utils.encode(baos.toByteArray(), false);
						showAvatar();
						
					} catch (Exception ex) {
						ex.printStackTrace();
						Toast.makeText(MyAccountActivity.this, R.string.Alert_Image_Not_Found, Toast.LENGTH_LONG).show();
					}
				}
				break;
				
			case REQUEST_CHANGE_PASSWORD:
				
				// A cancelled or empty result keeps any password chosen earlier.
				if(resultCode == RESULT_OK && data != null)
				{
					newPassword = data.getExtras().getString("newPassword");
				}
			break;	
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog keeps the dialog built for each id, so this runs once per id. Unknown ids
		// return null.
		Dialog dialog = super.onCreateDialog(id);
		
		if (dialog == null) {
			int msgId = -1;
			switch (id) {
			case ERROR_FIRST_NAME:
				msgId = R.string.Alert_33;
				break;
			case ERROR_LAST_NAME:
				msgId = R.string.Alert_32;
				break;
			case ERROR_EMAIL:
				msgId = R.string.Alert_35;
				break;
			}
			
			if (msgId == -1) {
				dialog = null;
			} else {
				dialog = new AlertDialog.Builder(MyAccountActivity.this)
					.setMessage(msgId)
					.setPositiveButton(
						R.string.OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}
					)
					.create();
			}
		}
		
		return dialog;
	}
	
	
	/**
	 * Its own newPassword shadows the activity's field. saveProfile copies it from the parameters
	 * on the background thread, and onProfileSaved uses it to decide whether to store the
	 * password.
	 */
	class SaveProfileTask extends AsyncTask<String, Void, AccountResult> {
		
		private ProgressDialog progressDialog = null;
		private String newPassword;
		
		public SaveProfileTask() {
			progressDialog = new ProgressDialog(MyAccountActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}
		
		@Override
		protected void onPreExecute() {
			if (progressDialog != null) {
				progressDialog.show();
			}
		}
		
		@Override
		protected AccountResult doInBackground(String... params) {
			return saveProfile(params);
		}
		
		@Override
		protected void onPostExecute(AccountResult result) {
			onProfileSaved(result);
		}
		
		protected AccountResult saveProfile(final String... params) {
			// Indexes follow the order the save button passes: first name, last name, email, new
			// password, avatar.
			final String firstName = params[0];
			final String lastName = params[1];
			final String email = params[2];
			newPassword = params[3];
			final String avatar = params[4];
			
			// The current password is only sent when a new one is set
			return ApiClient.updateProfile(
				null,
				(newPassword != null)? Preferences.getPassword(): null,
				newPassword,
				AppGlobals.encodeId(String.valueOf(getAllaRa().getCurrentAccount().getUserId())),
				firstName,
				lastName,
				avatar,
				AppGlobals.getDeviceId(), 
				email,
				getAllaRa().getCurrentAccount().getToken()
			);
		}
		
		protected void onProfileSaved(final AccountResult result) {

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (result != null && result.isSuccess()) {				
				// Stores the values the server returned, not the typed ones.
				getAllaRa().getCurrentAccount().getProfile().update(result.getFirstName(), result.getLastName(), result.getEmail(), result.getAvatarUrl());
				
				if (newPassword != null) {
					Preferences.setPassword(newPassword);
				}
				// The user's own contact entry, if there is one, gets the same avatar URL and a
				// "first last" name built from the profile just updated.
				Contact contact = getAllaRa().getCurrentAccount().getContactManager().getContact(Preferences.getUserId());
				if (contact != null) {
					contact.setAvatarUrl(result.getAvatarUrl());
					contact.setName(getAllaRa().getCurrentAccount().getProfile().getFirstName() + " " + getAllaRa().getCurrentAccount().getProfile().getLastName());
				}
				
			} else if (!isFinishing()) {
				new AlertDialog.Builder(MyAccountActivity.this)
					.setMessage(
						(result != null)? 
						result.getMessage(): 
						getString(R.string.Profile_Edit_Error_Save_Profile)
					)
					.setPositiveButton(
						R.string.OK, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}
					)
					.show();
			}
		}
		
	}
	
}
