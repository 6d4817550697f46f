/*
 * Shows the license-consent screen and forwards each of its four button presses to the hosting
 * activity through Callback, so the fragment itself keeps no state and makes no decision. A tap is
 * dropped silently when the fragment has no activity or the activity does not implement Callback.
 */
package com.epson.moverio.updatetool.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.epson.moverio.updatetool.R;

public class ApplicationLicenseFragment extends Fragment {

    public ApplicationLicenseFragment() {
    }

    /**
     * Attaches an empty arguments bundle; the fragment reads no arguments.
     */
    public static ApplicationLicenseFragment newInstance() {
        Bundle args = new Bundle();
        ApplicationLicenseFragment fragment = new ApplicationLicenseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_application_license, container, false);

        Button buttonSoftwareLicenceAgreement = view.findViewById(R.id.button_software_license_agreement);
        // Each listener looks up the activity at click time, so it reaches whichever activity
        // currently hosts the fragment; while detached, getActivity() returns null, null fails
        // instanceof, and the click does nothing.
        buttonSoftwareLicenceAgreement.setOnClickListener(v -> {
            Activity parent = getActivity();
            if (parent instanceof ApplicationLicenseFragment.Callback) {
                ((ApplicationLicenseFragment.Callback) parent).requestSoftwareLicenseAgreement();
            }
        });
        Button buttonPrivacyStatement = view.findViewById(R.id.button_privacy_statement);
        buttonPrivacyStatement.setOnClickListener(v -> {
            Activity parent = getActivity();
            if (parent instanceof ApplicationLicenseFragment.Callback) {
                ((ApplicationLicenseFragment.Callback) parent).requestShowPrivacyStatement();
            }
        });
        Button buttonAgree = view.findViewById(R.id.button_agree);
        buttonAgree.setOnClickListener(v -> {
            Activity parent = getActivity();
            if (parent instanceof ApplicationLicenseFragment.Callback) {
                ((ApplicationLicenseFragment.Callback) parent).onAgree();
            }
        });

        Button buttonDisagree = view.findViewById(R.id.button_disagree);
        buttonDisagree.setOnClickListener(v -> {
            Activity parent = getActivity();
            if (parent instanceof ApplicationLicenseFragment.Callback) {
                ((ApplicationLicenseFragment.Callback) parent).onDisagree();
            }
        });

        return view;
    }

    /**
     * Contract the host activity implements: onAgree and onDisagree carry the user's decision, and
     * the two request methods ask the host to show the license or privacy text.
     */
    public interface Callback {
        void onAgree();
        void onDisagree();
        void requestSoftwareLicenseAgreement();
        void requestShowPrivacyStatement();
    }
}
