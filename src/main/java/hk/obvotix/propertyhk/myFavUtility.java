/*
 * Keeps a list of favourite items as one comma-separated string under the "favorites" key in the
 * app's default shared preferences. Every public method reads or writes that single string through
 * the two preference helpers, so callers share one stored list. Items are toggled in or out,
 * listed, counted or cleared, and each change replaces the whole string.
 */
package hk.obvotix.propertyhk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class myFavUtility {

     // toggles the item in the favourite list; returns true if it was removed
     public static boolean addFavoriteItem(Activity act,String item){

        String exist_value = getStringFromPreferences(act,null,"favorites");

         boolean delMode=false;
        // A null value means nothing was ever stored, so the item is written on its own and
        // delMode stays false.
        if(exist_value!=null){
            //rebuild the list without the item, remove it if it already exists
            String newString="";
            String[] buffer=getFavoriteList(act);
            for(int i=0;i<buffer.length;i++){
                // Every copy equal to the item is dropped, so duplicates go too, and empty entries
                // such as those from a cleared list are skipped.
                if(item.equals(buffer[i])){
                    delMode=true;
                }
                else{
                    if(!buffer[i].equals("")) {
                        if(!newString.equals("")){
                            newString+=",";
                        }
                        newString+=buffer[i];
                    }
                }

            }
            if(delMode==false){
                //add
                if(!newString.equals("")){
                    // New items go in front, so adding "b" to "a,c" stores "b,a,c".
                    item=item+","+newString;
                }

            }
            else{
                // Removing "a" from "a,c" stores "c"; removing the only item stores an empty
                // string.
                item=newString;
            }

        }
        return putStringInPreferences(act,item,"favorites") ? delMode : true;


    }

    public static String getFavoriteString(Activity act){
        return getStringFromPreferences(act,null,"favorites");
    }

    public static String[] getFavoriteList(Activity act){
         String buffer=getStringFromPreferences(act,null,"favorites");
         if(buffer!=null){
             return  buffer.split(",");
         }
        // A missing value gives one empty entry, just as splitting a stored empty string does.
        return new String[]{""};
     }
    public static int getTotalFav(Activity act){
        String buffer=getStringFromPreferences(act,null,"favorites");
        if(buffer!=null){
            String[] t=buffer.split(",");
            // An empty stored string splits to a single empty entry, which counts as zero.
            if(t[0].length()>0) {
                return t.length;
            }
        }

        return 0;
    }

    //set value to preference
    private static boolean putStringInPreferences(Activity act,String value,String key){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(act);
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        mEditor.putString(key,value);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so no failure reaches this method.
        mEditor.apply();
        return true;
    }
    public static boolean clearAllStringInPreferences(Activity act){
        try {
            SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(act);
            SharedPreferences.Editor mEditor = mSharedPreferences.edit();
            // Stores an empty string rather than removing the key, so later reads get "" instead
            // of null.
            mEditor.putString("favorites", "");
            mEditor.apply();
        }catch (Exception e){

        }
        return true;
    }
    //get value from preference
    public static String getStringFromPreferences(Activity act,String defaultValue,String key){
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(act);
        return mSharedPreferences.getString(key,defaultValue);
    }




    private static String[] convertStringToArray(String str){
        if(str.length()>0) {
            return str.split(",");
        }
        // Empty input yields a one-element array holding null.
        return new String[1];
    }


}
