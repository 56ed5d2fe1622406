/*
 * Reads an object's artist aloud, then a 1.5 second pause, then its title, with Android
 * TextToSpeech set to English at a slow rate. The engine is created on first use; a request made
 * before onInit arrives is held in mObj and spoken by onInit, and only the latest such request is
 * kept. release shuts the engine down and lets a later call create a new one.
 */
package com.dalravel.upnpctrl;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class MediaObjectInfo implements TextToSpeech.OnInitListener
{
    private TextToSpeech        mTTS = null;
    private Silanoid            mApp = null;
    private boolean             mInit = false;
    private MediaObject         mObj = null;


    public MediaObjectInfo(Silanoid app)
    {
	mApp = app;
    }


    void init()
    {
	if (mTTS == null){
	    mTTS = new TextToSpeech(mApp, this);
	}
    }


    public void speak(MediaObject obj)
    {
	if (obj != null) {
	    mObj = obj;

	    if (mInit) {
		// QUEUE_FLUSH drops whatever is still being spoken, so a new object cuts off the previous
		// one.
		mTTS.speak(mObj.getArtist(), TextToSpeech.QUEUE_FLUSH, null);
		mTTS.playSilence(1500, TextToSpeech.QUEUE_ADD, null);
		mTTS.speak(mObj.getTitle(), TextToSpeech.QUEUE_ADD, null);
		mObj = null;
	    } else {
	        init();
	    }
	}
    }


    public void onInit(int status)
    {
	mInit = true;
	// the engine takes its settings once it is ready
	mTTS.setLanguage(Locale.ENGLISH);
	// slower than normal
	mTTS.setSpeechRate((float) 0.3);

	if (mObj != null){
	    mTTS.speak(mObj.getArtist() , TextToSpeech.QUEUE_FLUSH, null);
	    mTTS.playSilence(1500, TextToSpeech.QUEUE_ADD, null);
	    mTTS.speak(mObj.getTitle(), TextToSpeech.QUEUE_ADD, null);
	    mObj = null;
	}
    }


    public void release()
    {
	if (mTTS != null) {
	    mTTS.shutdown();
	    mTTS = null;
	}
    }


    @Override
    public void finalize()
    {
	release();
    }
}
