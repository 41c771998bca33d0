/*
 * Lets the user replace the stored PIN in two stages on one screen. checkOldPassword compares the
 * typed value with the "password" preference; on a match it hides the keyboard, slides the old-PIN
 * card away, and then reveals the new and repeat cards in turn through startFirstTrans and
 * startSecondTrans. changePassword validates the two new entries, saves the new PIN to the same
 * preference once they pass, shows a confirmation and leaves the screen after a pause. Theme and
 * navigation bar colour come from the same shared preferences the other screens read.
 */
package com.sollatia.picnic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ChangePinActivity extends AppCompatActivity{

    public Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);

        // A value of 1 tints the navigation bar with the primary colour; any other value,
        // including the default 0, leaves it unchanged.
        int nav_color = preferences.getInt("nav_color", 0);
        boolean theme = preferences.getBoolean("theme", true);

        // setTheme must run before setContentView for the inflated views to get the dark style;
        // setDarkTheme needs those views, so it runs afterwards.
        if (!theme) setTheme(R.style.DarkTheme);
        setContentView(R.layout.activity_change_pin);

        // Status and navigation bar colours can only be set from API 21 on, so older devices keep
        // their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            if (nav_color == 1) getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        if (!theme) setDarkTheme();

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Click handler for the first stage. If no PIN is stored, password is null and equals returns
     * false, so every entry gets the failure error.
     */
    public void checkOldPassword(View view){

        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        final String password = preferences.getString("password", null);
        EditText old_password = (EditText) findViewById(R.id.old_password);

        if (old_password.getText().toString().equals(password)) {

            final CardView old_password_card = (CardView) findViewById(R.id.old_password_card);
            Animation slide_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slidetoup);

            Handler mHandler = new Handler();

            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard opened for the old-PIN field before the card animates away.
            imm.hideSoftInputFromWindow(old_password.getWindowToken(), 0);

            old_password_card.startAnimation(slide_up);
            // After 300 ms the card becomes GONE, so its space collapses, and the new-PIN cards
            // start sliding in.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    old_password_card.setVisibility(View.GONE);
                    startFirstTrans();
                }
            }, 300);
        } else old_password.setError(getResources().getString(R.string.protect_fail));
    }

    /**
     * Reveals the new-PIN card, then the repeat card 150 ms later, so the two slide in one after
     * the other.
     */
    private void startFirstTrans(){

        final CardView new_password_card = (CardView) findViewById(R.id.new_password_card);
        Animation slide_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slidefromright);

        Handler mHandler = new Handler();

        new_password_card.setVisibility(View.VISIBLE);
        new_password_card.startAnimation(slide_in);
        mHandler.postDelayed(new Runnable() {
            public void run() {startSecondTrans(); }
        }, 150);
    }

    private void startSecondTrans(){
        CardView repeat_password_card = (CardView) findViewById(R.id.repeat_password_card);
        Animation slide_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slidefromright);

        repeat_password_card.setVisibility(View.VISIBLE);
        repeat_password_card.startAnimation(slide_in);
    }

    /**
     * The checks run in order and only the first failure sets an error and focus. With new 1234
     * and repeat 1243, the mismatch error lands on the repeat field; with both equal to the
     * current PIN, the same-PIN error lands on the new field.
     */
    public void changePassword (View view){

        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        // When no PIN is stored, this falls back to the given default string, so the same-PIN
        // check compares against that string rather than null.
        final String password = preferences.getString("password", "141OtakuConvention12");
        EditText new_password_text = (EditText) findViewById(R.id.new_password);
        EditText repeat_password_text = (EditText) findViewById(R.id.repeat_password);

        boolean isGood = true;
        final String new_password = new_password_text.getText().toString();
        String repeat_password = repeat_password_text.getText().toString();

        if (new_password.equals("")){
            isGood = false;
            new_password_text.requestFocus();
            new_password_text.setError(getResources().getString(R.string.empty_field));
        } else if (repeat_password.equals("")){
            isGood = false;
            repeat_password_text.requestFocus();
            repeat_password_text.setError(getResources().getString(R.string.empty_field));
        } else if (!new_password.equals(repeat_password)){
            isGood = false;
            repeat_password_text.requestFocus();
            repeat_password_text.setError(getResources().getString(R.string.not_same_pin));
        } else if (new_password.equals(password)){
            isGood = false;
            new_password_text.requestFocus();
            new_password_text.setError(getResources().getString(R.string.same_pin));
        }

        if (isGood){
            SharedPreferences editPreferences = getSharedPreferences("preferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = editPreferences.edit();

            editor.putString("password", new_password);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so later reads in this process already see the new PIN.
            editor.apply();

            LinearLayout container = (LinearLayout) findViewById(R.id.container);
            Snackbar snackbar = Snackbar.make(container, getResources().getString(R.string.pin_changed), Snackbar.LENGTH_SHORT);
            snackbar.show();

            Handler mHandler = new Handler();
            // The 1500 ms delay keeps the snackbar on screen before the activity closes.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                    finish();
                }
            }, 1500);
        }
    }

    /**
     * Recolours the layout for the dark theme: a black background when the AMOLED flag is set, the
     * default dark colour otherwise, and white text on every label and field. Only the container
     * is null-checked; the six other views must exist in the layout.
     */
    private void setDarkTheme(){

        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        final boolean isAmoled = preferences.getBoolean("theme_amoled", false);

        LinearLayout container = (LinearLayout) findViewById(R.id.theme_container);
        if (container != null) {
            if (!isAmoled) container.setBackgroundColor(ContextCompat.getColor(this, R.color.default_dark_background)); else container.setBackgroundColor(ContextCompat.getColor(this,android.R.color.black));
        }

        TextView insert = (TextView) findViewById(R.id.insert_text);
        EditText old = (EditText) findViewById(R.id.old_password);
        TextView new_tv = (TextView) findViewById(R.id.new_text);
        EditText new_et = (EditText) findViewById(R.id.new_password);
        TextView repeat = (TextView) findViewById(R.id.repeat_text);
        EditText repeat_et = (EditText) findViewById(R.id.repeat_password);

        insert.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        old.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        new_tv.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        new_et.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        repeat.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        repeat_et.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    }
}
