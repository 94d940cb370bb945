/*
 * Signs an existing account in with email and password through Parse, and offers a dialog that
 * asks Parse to send a password-reset email. The host must be LogInActivity, whose emailSet feeds
 * the email field's suggestion list. Two counters, ccount and fcount, are shared by the email
 * field's click and focus listeners and decide when its drop-down opens or closes. A successful
 * login leads to MainActivity only for accounts whose "emailVerified" flag is true; other outcomes
 * stay on this screen with an alert or a toast.
 */
package com.tormevia.whistle.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tormevia.whistle.R;
import com.tormevia.whistle.activities.LogInActivity;
import com.tormevia.whistle.activities.MainActivity;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import java.util.ArrayList;

public class IntroFragmentTwo extends Fragment {

    /**
     * Count clicks (ccount) and focus changes (fcount) on the email field; each listener reads its
     * own counter and may reset or jump the other one.
     */
    private int ccount = 0, fcount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_login, container, false);

        final Button btn = (Button) view.findViewById(R.id.btnStartMajhe);
        final TextView forgot_pass = (TextView) view.findViewById(R.id.tvForgotPassword);

        forgot_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A fresh dialog is built on every tap, so its email field always starts empty.
                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.forget_password);
                dialog.setTitle("Reset Password");

                final EditText et = (EditText) dialog.findViewById(R.id.etForgetEmail);
                Button butReset = (Button) dialog.findViewById(R.id.bForgetReset);
                butReset.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View clickedView) {
                        // Hides the keyboard first so it does not cover the progress dialog.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                        final ProgressDialog prg = new ProgressDialog(getActivity());
                        prg.setMessage("Wait while loading...");
                        prg.show();
                        // Whatever is typed, even an empty string, is sent as the email; the
                        // callback closes both the progress and reset dialogs before reporting, so
                        // after an error the user must tap the link again to retry.
                        ParseUser.requestPasswordResetInBackground(et.getText().toString(), new RequestPasswordResetCallback() {
                            @Override
                            public void done(ParseException e) {

                                prg.dismiss();
                                dialog.dismiss();
                                if (e == null) {
                                    Toast.makeText(getActivity(), "Check your mail", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity(), "Error in connection", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });

                Button bCancel = (Button) dialog.findViewById(R.id.bForgetCancel);
                bCancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        final AutoCompleteTextView user = (AutoCompleteTextView) view.findViewById(R.id.etUserLogin);
        LogInActivity activity = (LogInActivity) getActivity();
        // The suggestions are a copy of emailSet taken once here, so emails added to the set later
        // do not show until the view is recreated.
        user.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, new ArrayList<>(activity.emailSet)));
        user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Trace from start: the first click shows the list (ccount 0 to 1), the second
                // hides it (1 to 2), and later clicks only set fcount back to 0 so the next focus
                // change hides the list again.
                if (ccount == 0) {
                    user.showDropDown();
                } else if (ccount == 1) {
                    user.dismissDropDown();
                } else {
                    fcount = 0;
                }
                ccount++;
            }
        });

        user.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The first focus change hides the list (fcount 0 to 1); the second shows it and
                // sets ccount to 2, so clicks stop toggling; from fcount 2 on nothing happens
                // until a click resets fcount.
                if (fcount == 0) {
                    user.dismissDropDown();
                } else if (fcount == 1) {
                    user.showDropDown();
                    ccount = 2;
                }
                fcount++;
            }
        });

        final EditText pwd = (EditText) view.findViewById(R.id.etPassword);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(pwd.getWindowToken(), 0);
                // Both fields must be non-empty before any network call; otherwise each empty
                // field gets its own error and nothing is sent.
                if (!user.getText().toString().isEmpty() && !pwd.getText().toString().isEmpty()) {
                    final ProgressDialog progress = new ProgressDialog(getActivity());
                    // Not cancelable, so a second login cannot start while this one runs; every
                    // branch of the callback dismisses it.
                    progress.setCancelable(false);
                    progress.setMessage("Wait while loading...");
                    progress.show();
                    ParseUser.logInInBackground(user.getText().toString(), pwd.getText().toString(), new LogInCallback() {

                        @Override
                        public void done(ParseUser user, ParseException e) {
                            if (user != null) {
                                // Cleared for any returned account, verified or not, so a retry
                                // after verifying needs the password typed again.
                                pwd.setText(null);
                                if (user.getBoolean("emailVerified")) {
                                    progress.dismiss();
                                    startActivity(new Intent(getActivity(), MainActivity.class));
                                    // Finishing the host after starting MainActivity keeps Back
                                    // from returning to the login screen.
                                    getActivity().finish();
                                    getActivity().overridePendingTransition(R.anim.slide_in_right_rit, R.anim.slide_out_left_rit);
                                } else {
                                    progress.dismiss();
                                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                    alertDialog.setTitle("Error");
                                    alertDialog.setMessage("Please verify your email before whistling");
                                    alertDialog.show();
                                }
                            } else {
                                progress.dismiss();
                                // A null account covers wrong credentials and connection errors
                                // alike, since e is not inspected.
                                Toast.makeText(getActivity(), "Email or password don't match", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    if (user.getText().toString().isEmpty())
                        user.setError("Please enter your email id");
                    if (pwd.getText().toString().isEmpty())
                        pwd.setError("Password field is empty");
                }
            }
        });
        return view;
    }

}
