package com.dalravel.upnpctrl;

import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * OAuth state of the AUPEO! service; Player uses it to sign the requests for an item's stream URI.
 */
public class AUPEO {
    /**
     * All four fields are static, so the process holds one AUPEO OAuth session at a time, shared
     * by every caller.
     */
    public static OAuthService mService;
    public static Token mRequestToken;
    public static Token mAccessToken;
    public static Verifier mVerifier;
}
