/*
 * Turns card taps into student selections. Reader mode is switched on in onResume and off in
 * onPause. The reader callback turns each tag id into hex and posts it to the
 * StudentSelectListener on the UI thread. The listener comes from the constructor, or else from
 * the host activity at the first resume without one.
 */
package nfc;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.core.Logger;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Reads student cards while its screen is in front: the NFC reader mode of the device is on from
 * onResume to onPause, and each card's id (its tag id in upper-case hex) goes to the listener on
 * the main thread.
 */
public class NfcFragment extends Fragment {
    private static final String TAG = "NfcFragment";
    /**
     * Polls for all four NFC technologies. Skipping the NDEF check means the card's content is
     * never read; only its id is used.
     */
    private static final int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
            | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;

    /**
     * Null until the constructor or onResume sets it. While it is null, reads are logged and
     * dropped.
     */
    private StudentSelectListener listener;

    /** For the fragment manager; the host activity is then the listener when it is one. */
    public NfcFragment() {
    }

    public NfcFragment(StudentSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nfc, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        // A fragment recreated by the framework goes through the no-argument constructor and loses
        // a constructor-given listener, so the host activity takes its place here.
        if (listener == null && activity instanceof StudentSelectListener) {
            listener = (StudentSelectListener) activity;
        }
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        // The adapter is null on a device without NFC, and the screen then shows but reads
        // nothing.
        if (adapter != null) {
            adapter.enableReaderMode(activity, this::onTagDiscovered, READER_FLAGS, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getActivity());
        if (adapter != null) {
            // Stops reader mode for the activity as the fragment leaves the front, pairing the
            // enable in onResume.
            adapter.disableReaderMode(getActivity());
        }
    }

    private void onTagDiscovered(Tag tag) {
        String cardId = toHex(tag.getId());
        Logger.log(TAG, "card = " + cardId);
        Activity activity = getActivity();
        // A card read after the fragment has left its activity, or with no listener, is logged but
        // not delivered.
        if (activity == null || listener == null) {
            return;
        }
        // The reader callback does not run on the UI thread, so the listener call is posted there.
        activity.runOnUiThread(() -> listener.onStudentSelected(cardId));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two upper-case digits with its sign ignored, so bytes {0x04, -95}
            // give "04A1". An empty id gives an empty string.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
