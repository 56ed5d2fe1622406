/*
 * Wraps the default shared preferences in order to store a renderer id. The method named like the
 * class is an ordinary method, not a constructor. It must be called first to set mApp and mPrefs,
 * or saveRendererUuid fails on a null mPrefs.
 */
package com.dalravel.upnpctrl;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class RendererStorage 
{	
	  public static final String PREFS_NAME = "MyPrefsFile";
	  
	  public Silanoid mApp;	
	  public SharedPreferences mPrefs;
      		
	public RendererStorage RendererStorage(Silanoid app) 
	{
		mApp = app;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(app);
	    return this;
    }
	
	public void   fileSaveRenderer()
	{
	}

   public void saveRendererUuid(String uuid){
      {

         // The id is written only while the stored "aupeo_user_id" value equals "1111"; otherwise
         // nothing changes.
         String s = mPrefs.getString("aupeo_user_id", "");
         if(s.equals("1111")){
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString("aupeo_user_id",uuid);
            editor.commit();
          }
      }

   }
	
}
