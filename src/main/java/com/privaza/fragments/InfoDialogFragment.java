/*
 * Builds an information dialog that shows the app's version name and an HTML text resource
 * rendered in a WebView, with a button that closes it.
 */
package com.privaza.fragments;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.privaza.R;

public class InfoDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.SubscriptionDialog);
        dialog.setContentView(R.layout.fragment_info);

        // Stays empty if the package lookup fails, so the version label then shows nothing.
        String version_name= "";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version_name = "Version: " + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        WebView info_text = (WebView)dialog.findViewById(R.id.info_text);
        info_text.setVerticalScrollBarEnabled(false);
        WebSettings webSettings = info_text.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The HTML is Base64-encoded before loadData so characters such as '#' or '%' are not read
        // as URL syntax. getBytes uses the platform default charset, which is UTF-8 on Android,
        // matching the declared charset.
        byte[] data = getString(R.string.info_text2).getBytes();
        String base64 = Base64.encodeToString(data, Base64.NO_PADDING);
        info_text.loadData(base64, "text/html; charset=utf-8", "base64");

        Button button = (Button)dialog.findViewById(R.id.button_close);
        TextView versionName = (TextView)dialog.findViewById(R.id.info_versionName);
        versionName.setText(version_name);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getDialog returns the dialog built above while it is showing.
                getDialog().dismiss();
            }
        });

        return dialog;
    }
}
