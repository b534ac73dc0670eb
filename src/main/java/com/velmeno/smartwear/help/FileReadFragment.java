/*
 * Shows the app's instruction document in a WebView. onCreate picks a Chinese or English file path
 * from the locale's country, stores it in Utils.filePath, and copies the matching raw resource
 * there if the file is missing. onCreateView then configures the WebView, builds an FR from that
 * path and loads its returnPath. So onCreate must run before init, which it does in the normal
 * fragment lifecycle. onAttach sets a light gray status bar and hides the action bar.
 */
package com.velmeno.smartwear.help;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class FileReadFragment extends Fragment{
    public String nameStr = null;
    public int screenWidth;
    public int presentPicture = 0;
    public String picturePath;
    public String htmlPath;
    public File myFile;
    public FileOutputStream output;
    public List pictures;
    public WebView view;
    StringBuffer lsb = new StringBuffer();
    FR fr = null;
    Context mContext;
    private static FileReadFragment mInstance = null;
    TextView tv;
    /**
     * Each call builds a new fragment and overwrites mInstance, so no instance is ever reused.
     */
    public static FileReadFragment getInstance(){
        mInstance = new FileReadFragment();
        return mInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Utils.setStatusBarStyle(activity, Color.argb(0xFF, 0xDC, 0xDC, 0xDC));
        this.mContext = activity;
        ActionBar ab = activity.getActionBar();
        ab.hide();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String country = getResources().getConfiguration().locale.getCountry();
        // Only the country codes CN and TW select the Chinese file; for example a locale of en_US
        // gives "US" and the English file.
        if(country.equals("CN") || country.equals("TW")){
            Utils.filePath = "/data/data/com.velmeno.smartwear/files/instructions.docx";
        }else{
            Utils.filePath = "/data/data/com.velmeno.smartwear/files/instructions_en.docx";
        }
        File dir = new File(Utils.mPath);
        File file = new File(Utils.filePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The resource is copied only when the file is absent, so an existing file is never
        // overwritten.
        if (!file.exists()) {
            copyFileToSdcard();
        }
    }

    /**
     * Uses the same country check as onCreate, so the resource copied always matches the path
     * chosen there; it streams it in 1024-byte chunks.
     */
    private void copyFileToSdcard() {
        InputStream inputstream;
        String country = getResources().getConfiguration().locale.getCountry();
        if(country.equals("CN") || country.equals("TW")){
            inputstream = getResources().openRawResource(R.raw.instructions);
        }else{
            inputstream = getResources().openRawResource(R.raw.instructions_en);
        }
        byte[] b = new byte[1024];
        int len;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(Utils.filePath));
            // read returns -1 at end of stream, which ends the loop.
            while ((len = inputstream.read(b)) > 0)
                fos.write(b, 0, len);
            //释放资源
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // This catch is reached when the output file cannot be opened; the literal 1 is the
            // value of Toast.LENGTH_LONG.
            Toast.makeText(mContext, "Check your sdcard", 1).show();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputstream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Closing here releases the stream when a write throws; after the close in the try
            // block, a second close has no effect.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.help_view, null);
        bindWidgets(view);
        init();
        return view;
    }

    /**
     * The parameter is the inflated root, while this.view is the WebView field; wide viewport with
     * overview mode makes the page fit the screen width, with zoom allowed.
     */
    private void bindWidgets(View view){
        this.view = (WebView) view.findViewById(R.id.wv_view);
        this.view.getSettings().setBuiltInZoomControls(true);
        this.view.getSettings().setUseWideViewPort(true);
        this.view.getSettings().setSupportZoom(true);
        this.view.getSettings().setLoadWithOverviewMode(true);
        this.view.getSettings().setMinimumLogicalFontSize(40);
        Utils.setTopInsets(getActivity(), view);
    }

    /**
     * Relies on Utils.filePath having been set in onCreate.
     */
    private void init(){
        fr = new FR(Utils.filePath);
        view.loadUrl(fr.returnPath);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
