/*
 * An activity for editing stored preferences: an email address, two checkboxes and a seek bar for
 * the update interval. onCreate loads each widget from the default SharedPreferences, and onPause
 * writes all four values back under the same keys. The back button and the menu items only close
 * the activity with a result code. Saving happens in onPause, which runs on every way of leaving.
 */
package nl.evderio.droidstumbler;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

public class Settings extends Activity {
	private static final String TAG = "DroidStumbler.Settings";
	private SharedPreferences app_preferences;
	private EditText email;
	private CheckBox auto_submit;
	private CheckBox send_by_mail;
	private SeekBar update_interval;
	
	   @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.settings);
	         
	        // The default preferences are read here and written in onPause under the same keys, so
	        // the two lists of keys must stay in step.
	        app_preferences = PreferenceManager.getDefaultSharedPreferences(this); 

	        email = (EditText) this.findViewById(R.id.email);
	        email.setText(app_preferences.getString("email", "info@stumbler.example"));
	        
	        auto_submit = (CheckBox) this.findViewById(R.id.auto_submit);
	        auto_submit.setChecked(app_preferences.getBoolean("auto_submit", false));
	        
	        send_by_mail = (CheckBox) this.findViewById(R.id.send_by_mail);
	        send_by_mail.setChecked(app_preferences.getBoolean("send_by_mail", false));
	        
	        Button goback = (Button) this.findViewById(R.id.go_back);
			goback.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View src) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			
			update_interval = (SeekBar) this.findViewById(R.id.update_interval);
			// The interval is stored under "updateTimer" rather than the widget's id. The default
			// of 1 applies until a value has been saved.
			update_interval.setProgress(app_preferences.getInt("updateTimer", 1));
	   }

	   @Override
	   protected void onPause()
	   {
		   // finish() leads to onPause, so values are saved even when the user leaves through the
		   // back button or a menu item.
		   super.onPause();
		   /* Store values between instances here */
		   SharedPreferences.Editor editor = app_preferences.edit(); 
		   editor.putString("email", email.getText().toString());
		   editor.putBoolean("auto_submit", auto_submit.isChecked());
		   editor.putBoolean("send_by_mail", send_by_mail.isChecked());
		   editor.putInt("updateTimer", update_interval.getProgress());
		   // commit writes synchronously, so the values are stored before the activity goes on to
		   // stop.
		   editor.commit(); // Very important
		   
		   Log.d(TAG, "onPause()");
	   }
	   
	   @Override
	   public boolean onCreateOptionsMenu(Menu menu) {
		  Log.d(TAG,"onCreateOptionsMenu()");
	      MenuInflater inflater = getMenuInflater();
	      inflater.inflate(R.menu.settings_menu, menu);
	      return true;
	   }
	   
	   @Override
	   public boolean onOptionsItemSelected(MenuItem item) {
	      Log.d(TAG,"onOptionsItemSelected()");

	      // Handle item selection
	      switch (item.getItemId()) {
	         case R.id.menu_settings_home:
	            // RESULT_FIRST_USER differs from RESULT_CANCELED, so the calling activity can tell
	            // a home request from a plain back.
	            this.setResult(Activity.RESULT_FIRST_USER);
	            finish();
	            return true;
	         case R.id.menu_settings_back:
	            this.setResult(Activity.RESULT_CANCELED);
	            finish();
	            return true;
	         default:
	            // Items not handled here go to the base class, which returns its own result.
	            return super.onOptionsItemSelected(item);
	      }
	   }
}
