/*
 * Shows one announcement's comments and lets the user like it or comment on it through the
 * Facebook Graph API. Loading always goes through MessageLoader on a new thread, tagged with
 * REQUEST_LOAD, REQUEST_COMMENT or REQUEST_LIKE. Liking and commenting need a valid session,
 * otherwise authorize is called with the matching id so that LoginCallback can continue. The
 * fields objectId, userId and liked are shared between the UI thread and the worker threads that
 * send requests, and each of those threads refreshes userId with a "me" request.
 */
package com.prinedex.regina.announcement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.prinedex.regina.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementMessageActivity extends Activity implements View.OnClickListener {

	com.facebook.android.Facebook facebook;
	String appId;
	/**
	 * Graph id of the announcement, used as the path prefix for likes and comments; userId is the
	 * logged-in user's id from "me".
	 */
	String objectId;
	String userId;
	
	/**
	 * Request ids passed to MessageLoader and LoginCallback so they know which action led to the
	 * load or login.
	 */
	private final int REQUEST_LOAD = 0;
	private final int REQUEST_COMMENT = 1;
	private final int REQUEST_LIKE = 2;
	
	/**
	 * Local like state; because it starts false, the first toggle posts a like.
	 */
	boolean liked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.announcement_message);
        
        this.facebook = FacebookConfig.getFacebook();
        this.appId = FacebookConfig.getAppId();
        
        ImageButton likeButton = (ImageButton) findViewById(R.id.like_button);
        likeButton.setOnClickListener(this);
        ImageButton addButton = (ImageButton) findViewById(R.id.add_comment_button);
        addButton.setOnClickListener(this);
        ImageButton refreshButton = (ImageButton) findViewById(R.id.note_refesh);
        refreshButton.setOnClickListener(this);
        
        // Title 변경
        TextView messageTitle = (TextView) findViewById(R.id.announcement_message);
        messageTitle.setText(getString(R.string.message_title_name));
        
        loadMessages(REQUEST_LOAD);
	}
	
	@Override
	public void onClick(View view) {
		
		int id = view.getId();
		switch(id) {
			case R.id.note_refesh:
				loadMessages(REQUEST_LOAD);
				break;
			case R.id.like_button:
				if (isLoggedIn()) {
					toggleLike();
				} else {
					authorize(REQUEST_LIKE);
				}
				break;
			case R.id.add_comment_button:
				if (isLoggedIn()) {
					postComment();
				} else {
					authorize(REQUEST_COMMENT);
				}
				break;

		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		this.facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	public void loadMessages(int requestId) {
		new Thread(new MessageLoader(this, requestId)).start();
	}
	
	public boolean isLikedByUser() {
		boolean rtn = false;
		try {
			// The FQL query selects this user's like row on this object, if there is one.
			String fqlQuery = String.format("SELECT user_id FROM like WHERE object_id = %s AND user_id = %s", this.objectId, this.userId);
			// URLEncoder.encode(String) uses the platform's default charset.
			URL url = new URL(String.format("https://graph.facebook.com/fql?q=%s", URLEncoder.encode(fqlQuery)));
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			StringBuilder builder = new StringBuilder();
			try {
				BufferedReader inputReader = new BufferedReader(new InputStreamReader(conn.getInputStream()), 1000);

				for (String line = inputReader.readLine(); line != null; line = inputReader.readLine()) {
					builder.append(line);
				}
				inputReader.close();
			} finally {
				conn.disconnect();
			}

			JSONObject json = new JSONObject(builder.toString());
			JSONArray likes = json.getJSONArray("data");
			// An empty data array makes getJSONObject(0) throw JSONException, which is caught, so
			// "no like row" gives false.
			JSONObject like = likes.getJSONObject(0);
			 
			if (this.userId.compareTo(like.getString("user_id")) == 0) {
				rtn = true;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rtn;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		boolean created = super.onCreateOptionsMenu(menu);
		// The menu has a single item with id 0, titled by the session state when the menu is
		// created.
		if (isLoggedIn()) {
			menu.add(0, 0, 0, String.format(getString(R.string.logout_menu)));
		} else {
			menu.add(0, 0, 0, String.format(getString(R.string.login_menu)));
		}
		return created;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			case 0:
				// The title switches as soon as authorize is called, before the login actually
				// finishes.
				if (!isLoggedIn()) {
					authorize(REQUEST_LOAD);
					item.setTitle(String.format(getString(R.string.logout_menu)));
				} else {
					logout();
					item.setTitle(String.format(getString(R.string.login_menu)));
				}
				consumed = true;
				break;
		}
		return consumed;
	}
	
	public void authorize(int requestType) {
		// Asks for the publish_stream permission; LoginCallback gets requestType so it can carry
		// on with the action that needed login.
		facebook.authorize(this, new String[] { "publish_stream" }, new LoginCallback(this, requestType));
	}
	
	public void logout() {
		try {
			this.facebook.logout(this);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Toast.makeText(this, getString(R.string.logout_message), Toast.LENGTH_SHORT).show();
		// Called only to start its "me" refresh; the result is ignored.
		isLoggedIn();
		loadMessages(REQUEST_LOAD);
	}
	
	public boolean isLoggedIn() {
		// Each call starts a "me" request off the UI thread to refresh userId. The return value
		// depends only on the session, not on that request succeeding.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(facebook.request("me"));
					userId = json.getString("id");
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
		return this.facebook.isSessionValid();
	}
	
	public void toggleLike() {
		// The requests run off the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Bundle params = new Bundle();
					// POST or DELETE is chosen from the local flag, which flips only after the
					// request returns without an exception.
					if (liked == true) {			
						facebook.request(objectId + "/likes", params, "DELETE");
						liked = false;
					} else {
						facebook.request(objectId + "/likes", params, "POST");
						liked = true;
					}
					// userId is refreshed before reloading with REQUEST_LIKE; any failure stops
					// the sequence and prints it.
					JSONObject json = new JSONObject(facebook.request("me"));
					userId = json.getString("id");
					loadMessages(REQUEST_LIKE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	public void deleteComment(final String commentId) {
		// The request runs off the UI thread; the toast is shown back on it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Bundle params = new Bundle();
					// A Graph DELETE on the comment's id; the toast and reload run only if it does
					// not throw.
					facebook.request(commentId, params, "DELETE");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(AnnouncementMessageActivity.this, String.format(getString(R.string.delete_comment)), Toast.LENGTH_SHORT).show();
						}
					});
					// Safe from this worker thread because loadMessages only starts another
					// thread.
					loadMessages(REQUEST_LOAD);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}  catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	public void postComment() {

		final Bundle params = new Bundle();
		final EditText commentInput = (EditText) findViewById(R.id.new_comment);
		// The text is read here on the UI thread, before the worker thread starts.
		params.putString("message", commentInput.getText().toString());
		
		// The requests run off the UI thread; the toasts and the input are handled back on it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					facebook.request(objectId + "/comments", params, "POST");
					
					// Shown only when the request went through; a failed post keeps its text in the input.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(AnnouncementMessageActivity.this, getString(R.string.add_comment), Toast.LENGTH_SHORT).show();
							
							commentInput.setText("");
							InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							mgr.hideSoftInputFromWindow(commentInput.getApplicationWindowToken(), 0);
						}
					});
				} catch (final IOException e) {
					// Also FileNotFoundException and MalformedURLException.
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(AnnouncementMessageActivity.this, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
						}
					});
				}
				
				// This runs whether or not the post succeeded.
				JSONObject json;
				try {
					json = new JSONObject(facebook.request("me"));
					userId = json.getString("id");
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Reloads with REQUEST_COMMENT after posting.
				loadMessages(REQUEST_COMMENT);
			}
		}).start();
	}
	
}
