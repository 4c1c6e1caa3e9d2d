/*
 * Builds the remote URL and local path of one image from its name and ConfigManager settings;
 * setLogoName must be called first, or the name part becomes the text null.
 */
package com.fenletor.goqueuereceipt.model;

import com.fenletor.goqueuereceipt.webservice.ConfigManager;

import java.io.File;

public class LogoImageDAO {
    String logo_name;
    ConfigManager cm;
    
    public LogoImageDAO(ConfigManager cm) {
        this.cm = cm;
    }
    

    
    public String getLogoURL() {
        String logoURL = cm.getURL() + ConfigManager.REMOTE_IMAGE_FOLDER +File.separator+ logo_name;
        // cm.HTTP_HEADER is prefixed only when the built URL does not already start with it.
        if(!logoURL.startsWith(cm.HTTP_HEADER)){
        	logoURL = cm.HTTP_HEADER+logoURL;
        }
        return logoURL;
    }
    public String getLogoLocalPath() {
        return ConfigManager.LOCAL_PROJECT_DIR + File.separator + logo_name;
    }

    public void setLogoName(String logo_name) {
        this.logo_name = logo_name;
    }
}
