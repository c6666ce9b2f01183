/*
 * Inflates the content_farm_mgmt_list layout with attachToRoot set to false, so the host container
 * adds the view itself; onCreate only fetches the shared ShowProgress instance.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A fragment representing the farm list view.
 */
public class ManageFarmsFragment extends Fragment {

    ShowProgress mProgress;
    /**
     * Keys under which farm and role values are passed in the fragment's argument bundle.
     */
    public static final String ARG_FARM_NAME = "farmname";
    public static final String ARG_USER_TYPE = "userrole";

    public static final String ARG_FARM_ID = "farmid";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgress = ShowProgress.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.content_farm_mgmt_list, container, false);
    }


}
