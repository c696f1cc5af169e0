/*
 * Builds a swipeable tab screen in which a ViewPager2 pages through six fragments and a TabLayout
 * shows one icon per page. The fragments are created once as fields and listed in fragmentItem.
 * The pager's adapter hands back those same objects by position instead of making new ones. The
 * order of fragmentItem and the order of icon must agree, because both are read by the same
 * position.
 */
package com.mivivik.system.phoneinfo;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    ViewPager2 viewPager;
    TabLayout tabs;
    ArrayList<Fragment> fragmentItem = new ArrayList<>();

    /** Fragment init**/
    DeviceInfoFragment deviceFragment = new DeviceInfoFragment();
    NetworkInfoFragment networkInfoFragment = new NetworkInfoFragment();
    RFIDInfoFragment rfidInfoFragment = new RFIDInfoFragment();
    GetpropFragment getpropFragment = new GetpropFragment();
    AppVersionFragment appVersionFragment = new AppVersionFragment();
    ExportFragment exportFragment = new ExportFragment();

    /** Tab Icon init **/
    int[] icon = new int[] { R.drawable.device, R.drawable.network, R.drawable.rfid, R.drawable.property,
                            R.drawable.app, R.drawable.export};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // This order sets the page positions 0 to 5. fragmentItem must be filled before the
        // adapter is set, because getItemCount reads its size.
        fragmentItem.add(deviceFragment);
        fragmentItem.add(networkInfoFragment);
        fragmentItem.add(rfidInfoFragment);
        fragmentItem.add(getpropFragment);
        fragmentItem.add(appVersionFragment);
        fragmentItem.add(exportFragment);

        /** tab view pager change event **/
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new ViewPagerAdapter(this));
        tabs =  findViewById(R.id.tab_layout);

        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabs, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setIcon(icon[position]);
            }
        });
        // attach needs the pager to already have its adapter. It then builds one tab per page,
        // calling onConfigureTab with positions 0 to 5.
        tabLayoutMediator.attach();

    }

    /** tab page change 시 ViewPager ADAPTER **/
    class ViewPagerAdapter extends FragmentStateAdapter {
        public ViewPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }
        @NonNull
        @Override
        public Fragment createFragment(int position) {
            Log.d(TAG, "create Fragment   - " + position);
            // Returns the same instance each time a position is created again.
            return fragmentItem.get(position);
        }

        @Override
        public int getItemCount() {
            return fragmentItem.size();
        }
    }

}
