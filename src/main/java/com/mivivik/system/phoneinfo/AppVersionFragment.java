/*
 * Shows each installed package as a line with its package name, version code and version name, and
 * filters those lines by a keyword when the search button is pressed. getAppVersion fills both the
 * static appVersion list and the text view, so the views must be found before it runs. The click
 * handler then rebuilds the text from that list alone, without querying the package manager again.
 */
package com.mivivik.system.phoneinfo;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class AppVersionFragment extends Fragment {
    private static final String TAG = "AppVersionFragment";
    TextView tvAppVersion;
    EditText etKeyword;
    Button btnSearch;

    /**
     * Static, so the list is shared by every instance; getAppVersion clears it before refilling.
     */
    public static ArrayList<String> appVersion = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        tvAppVersion = view.findViewById(R.id.tvList);
        etKeyword = view.findViewById(R.id.etKeyword);
        btnSearch = view.findViewById(R.id.btnSearch);
        tvAppVersion.setText("");

        getAppVersion();

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String keyword = etKeyword.getText().toString();
                tvAppVersion.setText("");

                // Matching is a case-sensitive substring test, so an empty keyword lists every
                // package again.
                for(String item : appVersion) {
                    if(item.contains(keyword)) {
                        tvAppVersion.append(item);
                        tvAppVersion.append("\n");
                    }
                }
            }
        });

        return view;
    }

    public void getAppVersion() {
        PackageManager pm = getContext().getPackageManager();

        List<PackageInfo> packages = pm.getInstalledPackages(0);

        appVersion.clear();

        for(PackageInfo pi : packages) {
            String item = pi.packageName + " [  code : " + pi.versionCode + ", name : " + pi.versionName + " ]";

            appVersion.add(item);

            tvAppVersion.append(item);
            tvAppVersion.append("\n");
        }


    }
}
