/*
 * Shows the welcome screen. A user already signed in to Parse is sent straight to MainActivity.
 * Otherwise the Get Started button opens LogInActivity and closes this screen. updateTextView and
 * updateButtonDesign set the heading, message and button style for page positions 0 to 3.
 */
package com.tormevia.whistle.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tormevia.whistle.R;
import com.parse.ParseUser;

public class IntroActivity extends FragmentActivity {
    private TextView textView;
    private Button btnGetStarted;
    private TextView textViewheading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ParseUser user = ParseUser.getCurrentUser();
        // finish() does not leave onCreate, so the layout and button below are still set up before
        // the activity closes.
        if (user != null) {
            startActivity(new Intent(IntroActivity.this, MainActivity.class));
            finish();
            overridePendingTransition(0, 0);
        }
        setContentView(R.layout.intro_activity);
        findViews();
        btnGetStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(IntroActivity.this, LogInActivity.class));
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.scale_out);
            }
        });
        // The starting text is the same as page position 0 in updateTextView.
        textViewheading.setText("Your SOS App");
        textView.setText("It works with your smartphone, smart watches, google glass. Also with keychain, necklace pendants made by us!");
    }

    public void findViews() {
        textView = (TextView) findViewById(R.id.tvMessage);
        btnGetStarted = (Button) findViewById(R.id.btnStart);
        textViewheading = (TextView) findViewById(R.id.tvMessageHeading);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * function to update the heading and message text for the given page position
     */
    public void updateTextView(int pos) {

        // Positions outside 0 to 3 leave both texts unchanged.
        switch (pos) {
            case 0:
                textViewheading.setText("Your SOS App");
                textView.setText("It works with your smartphone, smart watches, google glass. Also with keychain, necklace pendants made by us!");
                break;

            case 1:
                textViewheading.setText("Panic Button");
                textView.setText("Press the panic button to send out a distress signal.");
                break;
            case 2:
                textViewheading.setText("Emergency Contacts");
                textView.setText("All your emergency contacts are informed of your live location.");
                break;
            case 3:
                textViewheading.setText("Get Rescued");
                textView.setText("You will know who is coming to help you. Everyone lives happily ever after!!");
                break;

        }
    }

    /**
     * function to update button design
     */
    public void updateButtonDesign(int pos) {
        // Only positions 3 and 2 restyle the button; 0 and 1 keep whichever style was set last, so
        // going from 3 back to 1 keeps the focused look.
        if (pos == 3) {
            btnGetStarted.setBackgroundResource(R.drawable.home_button_focused);
            btnGetStarted.setTextColor(Color.WHITE);

        } else if (pos == 2) {
            btnGetStarted.setBackgroundResource(R.drawable.home_button);
            btnGetStarted.setTextColor(Color.parseColor("#1BA202"));


        }
    }

}
