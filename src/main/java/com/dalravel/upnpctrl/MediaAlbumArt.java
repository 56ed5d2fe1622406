package com.dalravel.upnpctrl;

import com.dalravel.upnputil.UpnpUtil;

import java.util.Map;
import java.util.TreeMap;

import org.cybergarage.xml.Node;
import org.cybergarage.xml.NodeList;

// Selects an album art URI by matching the DLNA profileID suffixes
public class MediaAlbumArt
{
    protected static final int ICON = 0;
    protected static final int SMALL = 1;
    protected static final int BIG = 2;
    private static final String TAG = "MediaAlbumArt";

    // This enumeration is the possible extensions that come after of the profileIDs
    private static String [] mSizePatterns =  {"_SM_ICO", "_LRG_ICO", "_TN", "_SM", "_MED", "_LRG"}; 

    // and this map is used to prioritize them
    private static Map<String,Integer> iconPrefs = new TreeMap<String, Integer>() {{ 
	put("_SM_ICO" , 6);
	put("_LRG_ICO", 5);
	put("_TN"     , 4);
	put("_SM"     , 3);
	put("_MED"    , 2);
	put("_LRG"    , 1);		
    }};


    // preference order of a big icon
    private static Map<String,Integer> bigPrefs = new TreeMap<String, Integer>() {{ 
	put("_SM_ICO", 1);
	put("_LRG_ICO",2);
	put("_TN"     , 3);
	put("_SM"     , 4);
	put("_MED"    , 6);
	put("_LRG"    , 5);		
    }};

    // preference order of a small icon
    private static Map<String,Integer> smallPrefs = new TreeMap<String, Integer>() {{ 
	put("_SM_ICO", 1);
	put("_LRG_ICO", 2);
	put("_TN"     , 3);
	put("_SM"     , 6);
	put("_MED"    , 5);
	put("_LRG"    , 4);		
    }};

    // main function, using a DIDL and a critera (ICON, SMALL or BIG), returns the appropriate URL or getIcon() if no proper album art URI can be found
    public static String getAlbumArtURI(MediaObject mo, int crit) 
    {
	String res;
	// Objects of these two upnp:type values skip the DIDL albumArtURI parse and take the object's
	// own album art as is.
	if ( mo.getMetaData("upnp:type").equals("TuneInRiado") ||mo.getMetaData("upnp:type").equals("AUPEO"))
	{
		res =  mo.getAlbumArt();	
	} else {
	NodeList aArtList = UpnpUtil.getNodesByTagName(mo.getMetaData(),  "upnp:albumArtURI");

	// Nothing here ? Just quit
	if (aArtList.size() == 0)
	    return "";

	// Only one album art available: use it
	if (aArtList.size() == 1)
	    return aArtList.getNode(0).getValue(); 

	// Starts below 0 so that the first entry, even one scoring 0, is taken.
	int curPref = -1;
	res = "";
        Map<String, Integer> prefs;
	
	if (crit == ICON)
	    prefs = iconPrefs;
	else if (crit == BIG)
	    prefs = bigPrefs;
	else
	    prefs = smallPrefs;
	                             
	// Highest priority wins; on a tie the earlier entry is kept, as the comparison is strict. A
	// profileID that matches no suffix scores 0, which still beats the starting -1, so the first
	// entry is picked when none match.
	for (Node aArt : aArtList) {
	    int pref = 0;
    
	    String profileID = aArt.getAttributeValue("profileID");
	    if ( profileID.equals("") )
		profileID = aArt.getAttributeValue("dlna:profileID");   

	    // "_SM_ICO" and "_LRG_ICO" come before "_SM" and "_LRG" because the shorter suffixes end
	    // differently; the longer, more specific ones are tested first.
	    for (String pat : mSizePatterns)
		if ( profileID.endsWith(pat) ) {
		    // Every entry of mSizePatterns must be a key in all three maps, or unboxing the null
		    // from get throws.
		    pref = prefs.get(pat);
		    break;
		}

	    if ( pref > curPref ) {
		curPref = pref;
		res = aArt.getValue();	  
	    }
	}

	//  Couldn't find anything, fall back to the object's icon
	if (res.equals(""))
	    res = mo.getIcon();
	}
	return res;
    }

}
