package com.dalrotix.aquarium.live.wallpaper.free.exitpage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrotix.aquarium.live.wallpaper.free.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExitActivity extends Activity {


    private RelativeLayout progressLayout;

    ArrayList<AdInfo> ads=new ArrayList<>();

    public static String adsUrl="http://www.ads.example/promos/4ads/4ads.json";
    public static String adsJsonPath= Environment.getExternalStorageDirectory()+"/.Studio/ads/ads.json";

    public static String closeImagePrefix=Environment.getExternalStorageDirectory()+"/.Studio/ads/close_";

    private Animation exitAnimation;


    class  AdViewHolder{
        ImageView icon;
        TextView title;
    }


    private void hideProgress(){
        if(progressLayout!=null){
            progressLayout.setVisibility(View.GONE);
        }
    }

    private void showProgressLayout(){
        if(progressLayout!=null){
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static, so it is shared by every instance and set from outside this activity.
     */
    static public  boolean showProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView (R.layout.activity_exit_net);

        progressLayout =findViewById(R.id.mainadprogress);

        exitAnimation= AnimationUtils.loadAnimation(this, R.anim.exit_anim);
        // Replaces the duration from the animation resource with 1700 ms.
        exitAnimation.setDuration(1700);



        String content=readAdsJson();
        if(content.length()>0) {
            parseAds(content);
        }else{
            finish();
        }

        // The four slots are read by index, so fewer than four parsed ads ends the page rather
        // than risking an index error.
        if(ads.size()<4){
            finish();
        }else{


            Button btnRateUs=findViewById(R.id.rateus);
            Button btnExit=findViewById(R.id.exit);


            btnRateUs.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Uri uri = Uri.parse(getString(R.string.app_url));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);

                }
            });


            btnExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            int imagesIds[]={R.id.app_image_1,R.id.app_image_2,R.id.app_image_3,R.id.app_image_4};
            int textIds[]={R.id.app_title_1,R.id.app_title_2,R.id.app_title_3,R.id.app_title_4};


            showProgressLayout();

            // The page is kept only if at least one ad has its image stored locally; the check
            // needs all four ads parsed first.
            boolean hasLocalImage=false;
            for(final AdInfo ad : ads){
                if(new File(ad.localUrl).exists()){
                    hasLocalImage=true;
                }

            }


            // finish() only schedules the close and does not return, so the binding loop below
            // still runs for this pass.
            if(!hasLocalImage){
                finish();
            }

            for(int i=0;i<4;i++){

                AdViewHolder holder=new AdViewHolder();
                holder.icon=findViewById(imagesIds[i]);
                holder.title=findViewById(textIds[i]);

                final AdInfo ad= ads.get(i);
                // A slot whose cached image file is missing is skipped and keeps whatever the
                // layout defines, so one absent file does not hide the rest.
                if(!new File(ad.localUrl).exists()){
                    continue;
                }
                bindAdView(holder, ad);
            }

            hideProgress();

        }


    }

    private void parseAds(String content){
        try {
            JSONObject jsonObj = new JSONObject(content);
            // A constructed JSONObject never equals JSONObject.NULL; a missing "data" key throws
            // and is caught below rather than returning null.
            if (jsonObj == JSONObject.NULL) {
                return;
            }

            JSONArray jsonArr = jsonObj.getJSONArray("data");
            if(jsonArr ==null || jsonArr.length()<=0){
                return;
            }

            for (int i=0;i<jsonArr.length();i++) {
                JSONObject adObject = jsonArr.getJSONObject(i);
                if (adObject != JSONObject.NULL) {
                    // Only the first four entries are kept, matching the four fixed image and
                    // title slots in the layout.
                    if(i<4){
                        AdInfo ad = new AdInfo();


                        ad.appLink = adObject.getString("app_link");
                        ad.appName = adObject.getString("app_name");
                        ad.localUrl = adObject.getString("local_url");
                        ad.iconUrl = adObject.getString("app_icon");


                        // The package name is cut from a store link only, as bindAdView opens
                        // nothing else; any other link leaves it unset.
                        if(ad.appLink.startsWith("market://details?id=")){
                            ad.packageName = ad.appLink.substring("market://details?id=".length());
                        }
                        ad.version = adObject.getInt("version");

                        ads.add(ad);
                    }




                }


            }



        }catch (JSONException je){
            je.printStackTrace();
        }
    }

    /**
     * Reads the cached ads file line by line with the line breaks dropped; a missing file gives an
     * empty string, which onCreate treats as no ads.
     */
    public static String readAdsJson(){
        StringBuilder builder = new StringBuilder();
        final File jsonFile = new File(adsJsonPath);



        //read data
        if (jsonFile.exists()) {

            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(jsonFile));
                String line;
                while ((line = br.readLine()) != null) {
                    builder.append(line);
                }
            }catch (IOException e) {
                e.printStackTrace();
                // A failed read returns an empty string, as if the file were missing.
                if(builder.length()>0) {
                    builder.delete(0, builder.length());
                }
            }finally {
                if(br!=null){

                    try {
                        br.close();
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }
            }

        }
        return  builder.toString();
    }


    /**
     * Serialises the given list on a background thread, so the caller returns before the file is
     * written and must not change the list meanwhile.
     */
    public static void saveAds(final ArrayList<AdInfo> ads){
        new Thread(new Runnable() {


            @Override
            public void run() {

                //make data
                JSONObject jsonObj=new JSONObject();
                JSONArray jsonAds=new JSONArray();

                String jsonStr=null;


                try {
                    for(int i=0;i<ads.size();i++){
                        AdInfo ad=ads.get(i);
                        JSONObject jsonAd=new JSONObject();
                        jsonAd.put("app_name",ad.appName);
                        // A null local path is stored as an empty string, which bindAdView reads
                        // as "use the remote icon".
                        jsonAd.put("local_url",(ad.localUrl==null?"":ad.localUrl));
                        jsonAd.put("app_link",ad.appLink);
                        jsonAd.put("app_icon",ad.iconUrl);
                        jsonAd.put("version", ad.version);

                        jsonAds.put(i,jsonAd);
                    }

                    jsonObj.put("data", jsonAds);
                    jsonStr = jsonObj.toString();

                }catch (JSONException je){
                    je.printStackTrace();
                }


                if(jsonStr!=null){


                    //write data
                    FileOutputStream fout=null;

                    try{

                        File jsonFile=new File(adsJsonPath);
                        // The old file is deleted and recreated so a shorter new document leaves
                        // no trailing bytes from the earlier one.
                        jsonFile.getParentFile().mkdirs();
                        if(jsonFile.exists()){
                            jsonFile.delete();
                        }

                        jsonFile.createNewFile();


                        fout=new FileOutputStream(jsonFile);


                        // getBytes() uses the platform default charset, while readAdsJson reads
                        // with FileReader's default, so both sides agree on the same device.
                        fout.write(jsonStr.getBytes());

                        // The flag is set only after the bytes are written; any exception along
                        // the way leaves it unchanged.
                        AdsCache.saved = true;
                    }catch (Exception e){
                        e.printStackTrace();
                    }finally {
                        if(fout!=null){
                            try {
                                fout.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }


                }
            }
        }).start();
    }



    private void bindAdView(AdViewHolder holder,final AdInfo ad){
        holder.title.setText(ad.appName);

        //set default icon
        holder.icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.exit_loading));

        String imagePath=null;

        if(ad.localUrl==null||ad.localUrl.length()==0){
            imagePath=ad.iconUrl;
        }else{
            imagePath=ad.localUrl;
        }


        // A remote address is not loaded here; while showProgress is set it shows a progress
        // image, otherwise the string goes to setImageURI as is.
        if(imagePath.contains("http")&&showProgress){
            holder.icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.exit_progress));

        }else{
            Uri uriPath=Uri.parse(imagePath);
            holder.icon.setImageURI(uriPath);
        }

        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only store links are opened, so a missing or differently formed link makes the
                // icon do nothing instead of starting a bad intent.
                if(ad.appLink != null && ad.appLink.startsWith("market://details?id=")){

                    Uri uriPath=Uri.parse(ad.appLink);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uriPath);
                    startActivity(intent);
                }
            }
        });

        // All four icons share one Animation instance, so they run the same timing together.
        holder.icon.startAnimation(exitAnimation);

    }

}
