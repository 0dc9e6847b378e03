/*
 * Captures per-request user identity and device flags from the HTTP session once, at construction,
 * and derives two SQL fragments that the report queries splice in: a visibility test on a device
 * column and a schema prefix. Callers build one instance per request and then only read its values
 * through the getters.
 */
package com.rennero.common.rfw.version2.common;

import com.rennero.raymedi.common.util.SetupConfig;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SessionDefaults {

    private String userType;
    
    private String visibilityQueryCondt;
    
    private String loginId;
    
    private String baseDb;
    
    private String userId;
    
    private String roleId;
    
    private String baseProduct;
    
    private Boolean isMobile;
    private Boolean isTab;
    private Boolean isScreen;
    
    public SessionDefaults(HttpServletRequest request) {

        // getSession() creates a session when none exists, and in that case every attribute below
        // reads as null.
        HttpSession session = request.getSession();
        loginId = (String) session.getAttribute("LOGIN_ID");
        userId = (String) session.getAttribute("USER_ID");
        roleId = (String) session.getAttribute("ROLE_ID");
        userType = (String) session.getAttribute("USER_TYPE");
        
        // Boolean.parseBoolean yields false for null or for anything other than a case-insensitive
        // "true", so these three flags are never null and later unboxing cannot fail.
        isTab = Boolean.parseBoolean((String) session.getAttribute("IS_TAB"));
        isMobile = Boolean.parseBoolean((String) session.getAttribute("IS_MOBILE"));
        isScreen = Boolean.parseBoolean((String) session.getAttribute("IS_SCREEN"));
        
        // Mobile wins over tablet and screen is the fallback: with IS_MOBILE and IS_TAB both
        // "true" the condition is is_mobile_visible=1, and with neither set it is
        // is_screen_visible=1.
        if(isMobile){
            visibilityQueryCondt = "is_mobile_visible=1";
        }else if(isTab){
            visibilityQueryCondt = "is_tab_visible=1";
        }else{
            visibilityQueryCondt = "is_screen_visible=1";
        }
        
        // When no product name is configured, baseProduct stays null, the equalsIgnoreCase test
        // below is false and baseDb becomes empty.
        if(SetupConfig.PRODUCT_NAME != null ){
            baseProduct = SetupConfig.PRODUCT_NAME.trim().toUpperCase();
        }
        if(SetupConfig.IS_MULTI_TENANT_ENABLED && "TRUEPOS".equalsIgnoreCase(baseProduct)){
            baseDb = "raymedi_webpos.";
        }else{
            baseDb = "";
        }
        
    }
    
    public void init(HttpServletRequest request) {
    }
    
    public  Boolean getIsMobile(){
        return isMobile;
    }
    
   public  Boolean getIsTab(){
        return isTab;
    }
   
   public  Boolean getIsScreen(){
       return isScreen;
   }
   
   public  String getVisibilityQueryCondt(){
       return visibilityQueryCondt;
   }
   
   public  String getUserType(){
       return  userType;
   }
   
   public  String getLoginId(){
       return loginId;
   }

   public String getUserId() {
       return userId;
   }

   public String getRoleId() {
       return roleId;
   }
   
   public String getBaseDb(){
       return baseDb;
   }
}
