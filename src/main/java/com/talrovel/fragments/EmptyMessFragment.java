/*
 * Shows only the empty-message layout, inflated without attaching it to the container so the
 * fragment manager can add it.
 */
package com.talrovel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talrovel.R;

public class EmptyMessFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_empty_message, container, false);

        return view;
    }
}
