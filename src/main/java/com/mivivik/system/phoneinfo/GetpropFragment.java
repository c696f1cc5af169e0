/*
 * Runs the getprop command once, when the view is created, showing each output line in the text
 * view and keeping the same lines in the shared static list. The search button filters that kept
 * list and never reruns the command, so its results match the properties as they were when the
 * view was built. getProp appends to tvProp as it reads, so tvProp must already be bound when
 * getProp is called.
 */
package com.mivivik.system.phoneinfo;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Lists every system property as the getprop command prints it, one per line. A keyword search
 * narrows the list.
 */
public class GetpropFragment extends Fragment {
    private static final String TAG = "GetpropFragment";
    TextView tvProp;
    EditText etKeyword;
    Button btnSearch;

    /**
     * Static, so ExportFragment can write it out. Each getProp call rebuilds it, and the search
     * reads it.
     */
    public static ArrayList<String> getProp = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        tvProp = view.findViewById(R.id.tvList);
        etKeyword = view.findViewById(R.id.etKeyword);
        btnSearch = view.findViewById(R.id.btnSearch);
        tvProp.setText("");

        // Runs on the calling thread and blocks until getprop's output ends; it must come after
        // the findViewById calls above, or the append inside it would hit a null view.
        getProp();

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String keyword = etKeyword.getText().toString();
                // Emptying the view first makes each search replace the previous result instead of
                // adding to it.
                tvProp.setText("");

                for(String item : getProp) {
                    // The match is a case-sensitive substring test; an empty keyword matches every
                    // line, so searching with a blank box brings back the full list.
                    if(item.contains(keyword)) {
                        tvProp.append(item);
                        tvProp.append("\n");
                    }
                }
            }
        });

        return view;
    }

    public void getProp() {
        // Clearing first keeps a second view creation from doubling the lines in the shared list.
        getProp.clear();

        try {
            Process process = Runtime.getRuntime().exec("getprop");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                getProp.add(line);

                tvProp.append(line);
                tvProp.append("\n");
            }
            reader.close();
        } catch (Exception e) {
            // On failure, the list and the view keep the lines that were read before the error.
            Log.e(TAG, "getprop failed", e);
        }
    }
}
