/*
 * Serializable pair of raw maps of cached UserParcelable records, one keyed by username and one by
 * uid text. UserinfoStorage saves both maps together as a single encrypted entry.
 */
package com.obratix.android.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UserinfoCache implements Serializable {
    
    public Map mUserinfoList = new HashMap();
    
    public Map mUserinfoUidList = new HashMap();
    
    public UserinfoCache() {
        
    }
    
    /**
     * Stores the given maps themselves, so later changes made through either reference show in
     * both places.
     */
    public UserinfoCache(Map userinfoList, Map userinfoUidList) {
        mUserinfoList = userinfoList;
        mUserinfoUidList = userinfoUidList;
    }
    
    private static final long serialVersionUID = -6637568883029414776L;

    
}
