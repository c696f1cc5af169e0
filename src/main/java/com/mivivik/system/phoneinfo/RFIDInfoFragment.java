/*
 * Shows the state of an RFID reader on one page. Each time the view is created it opens the
 * reader, reads its connect state, and inflates either an info list or a page with a single
 * connect button. When connected, rfidInfo fills a shared list with label and value rows queried
 * from the reader, and two lookup helpers turn region and RF mode codes into display strings. The
 * one button leads to onClick, which wakes or disconnects the reader, updates the connected flag
 * and calls refreshLayout so the view is built again with the other layout. The reader, the row
 * list and the flag are public static, so every instance and any other class share them.
 */
package com.mivivik.system.phoneinfo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import co.kr.veldazo.sled.Reader;

import java.util.ArrayList;

public class RFIDInfoFragment extends Fragment implements View.OnClickListener {
    /**
     * Replaced by a new Reader.getReader result each time onCreateView runs, so it always holds
     * the most recently obtained reader.
     */
    public static Reader mReader;
    /**
     * Static and reused across view creations, which is why onCreateView clears it before each
     * fill.
     */
    public static ArrayList<ListItem> rfidInfo = new ArrayList<>();
    /**
     * Set true when onCreateView finds a connected state or a wakeup succeeds, and set false only
     * after an accepted disconnect result.
     */
    public static boolean isRFIDConnected = false;
    private final static String TAG = RFIDInfoFragment.class.getSimpleName();
    private ListView listView;
    private ListAdapter listAdapter;
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private Button btn;
    /**
     * Created when the fragment is constructed and handed to Reader.getReader on every view
     * creation.
     */
    private Handler handler = new Handler();

    /**
     * The empty public constructor lets the framework re-create the fragment.
     */
    public RFIDInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view;
        // RFID (mReader) Object Initialize
        mReader = Reader.getReader(getContext(), handler);
        // Runs on every view creation, including each re-creation triggered by refreshLayout.
        mReader.SD_Open();
        // Get Current Connect State
        int connectState = mReader.SD_GetConnectState();

        // The info layout (fragment_rfid_info.xml) is shown when the reader
        // reports state 1 or -10; otherwise the connect layout is shown
        if (connectState == 1 || connectState == -10) {
            isRFIDConnected = true;
            view = inflater.inflate(R.layout.fragment_rfid_info, container, false);
            btn = view.findViewById(R.id.btnDisconnect);
            // Without this, a second pass through onCreateView would append another nine rows
            // after the first set.
            rfidInfo.clear();
            rfidInfo(rfidInfo);
            listView = view.findViewById(R.id.rfidInfoList);
            listAdapter = new ListAdapter(view.getContext(), rfidInfo);
            listView.setAdapter(listAdapter);

        } else {
            view = inflater.inflate(R.layout.fragment_non, container, false);
            btn = view.findViewById(R.id.btnConnect);
        }
        btn.setOnClickListener(this);
        // Kept from the inflated view so that onClick can show its Toasts.
        mContext = view.getContext();
        return view;
    }

    /**
     * Appends nine rows in a fixed order. It does not clear the list, so the caller must do that
     * first, and it needs mReader set and the fragment attached because getString is used.
     */
    public void rfidInfo(ArrayList<ListItem> item) {

        // Module Firmware Version Get
        item.add(new ListItem(getString(R.string.RFIDModuleVersion), mReader.SD_GetVersion()));

        // RFID Library Information Get
        // Library Version Get
        item.add(new ListItem(getString(R.string.RFIDLibraryVersion), mReader.RF_GetLibVersion()));

        // RFID Firmware Version Get
        item.add(new ListItem(getString(R.string.RFRFirmwareVersion), mReader.RF_GetRFIDVersion()));

        // Serial Number Info Get
        item.add(new ListItem(getString(R.string.RFRSerialNumber), mReader.SD_GetSerialNumber()));

        // Region Info Get
        item.add(new ListItem(getString(R.string.RFIDRegionValue), getRegionName(mReader.RF_GetRegion())));

        // RFID Power State Info Get
        item.add(new ListItem(getString(R.string.RFIDPowerState), String.valueOf(mReader.RF_GetRadioPowerState())));

        // RFID Mode Info Get
        item.add(new ListItem(getString(R.string.RFIDRFMode), getRFModeName(mReader.RF_GetRFMode())));

        // RFID Session Info Get
        item.add(new ListItem(getString(R.string.RFIDSession), String.valueOf(mReader.RF_GetSession())));

        // RFIDRssi Tracking State Get
        item.add(new ListItem(getString(R.string.RSSITrackingState), String.valueOf(mReader.RF_GetRssiTrackingState())));
    }

    /**
     * Two codes map to each label. For example, 1 and 2 give PR_ASK and 0 and 3 give DSB_ASK, so a
     * mode of 3 shows DSB_ASK; any other code, such as 4, shows Error.
     */
    private String getRFModeName(int rfMode) {
        switch (rfMode) {
            case 1: case 2:
                return getString(R.string.PR_ASK);
            case 0: case 3:
                return getString(R.string.DSB_ASK);
            default:
                return getString(R.string.Error);
        }
    }

    /**
     * Maps -1 to Unknown and each code from 0 to 20 to its own string, for example 13 to Japan and
     * 14 to Japan_2; any other value, such as 21, gives Error.
     */
    private String getRegionName(int region) {
        switch (region) {
            case -1:
                return getString(R.string.Unknown);
            case 0:
                return getString(R.string.Korea);
            case 1:
                return getString(R.string.Etsi);
            case 2:
                return getString(R.string.Fcc);
            case 3:
                return getString(R.string.Australia);
            case 4:
                return getString(R.string.Bangladesh);
            case 5:
                return getString(R.string.Brazil);
            case 6:
                return getString(R.string.Brunei);
            case 7:
                return getString(R.string.China);
            case 8:
                return getString(R.string.Hongkong);
            case 9:
                return getString(R.string.India);
            case 10:
                return getString(R.string.Indonessia);
            case 11:
                return getString(R.string.Iran);
            case 12:
                return getString(R.string.Israel);
            case 13:
                return getString(R.string.Japan);
            case 14:
                return getString(R.string.Japan_2);
            case 15:
                return getString(R.string.Jordan);
            case 16:
                return getString(R.string.Malaysia);
            case 17:
                return getString(R.string.Morocco);
            case 18:
                return getString(R.string.Newzealand);
            case 19:
                return getString(R.string.Pakistan);
            case 20:
                return getString(R.string.Peru);
            default:
                return getString(R.string.Error);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two button ids are handled, so any other view id falls through and does
        // nothing.
        switch (v.getId()) {
            case R.id.btnConnect:
                int result = mReader.SD_Wakeup();
                // Zero value is get a Success in API
                if (result == 0) {
                    isRFIDConnected = true;
                    refreshLayout();
                    // The break skips the error Toast. The new layout is chosen from the reader's
                    // reported state, not from this flag.
                    break;
                }
                Toast.makeText(mContext, getString(R.string.ErrorRFIDConnect), Toast.LENGTH_SHORT).show();
                break;
            case R.id.btnDisconnect:
                int result_D = mReader.SD_Disconnect();
                // Any of these three results counts as disconnected; any other result leaves the
                // flag and layout as they were.
                if(result_D == 0 || result_D == -10 || result_D == -32) {
                    isRFIDConnected = false;
                    refreshLayout();
                    break;
                }
                Toast.makeText(mContext, getString(R.string.ErrorRFIDDisconnect), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void refreshLayout() {
        // Detach and attach re-run onCreateView, which reads the connect state again and picks the
        // layout. This needs the fragment to be attached to a FragmentManager. Each is committed on
        // its own (one transaction holding both does not re-create the view), and as ViewPager2
        // added this fragment without a container, the new view replaces the old one in its page.
        ViewGroup page = (ViewGroup) getView().getParent();
        // The parent page is read before detaching, because after the detach getView() no longer
        // returns the old view.
        getFragmentManager().beginTransaction().detach(this).commitNow();
        getFragmentManager().beginTransaction().attach(this).commitNow();
        page.removeAllViews();
        // After the attach, getView() returns the view just inflated by onCreateView.
        page.addView(getView());
    }
}
