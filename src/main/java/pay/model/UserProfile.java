package pay.model;

/**
 * Mutable profile bean. remarks starts as an empty string and never as null, while every other
 * String field starts as null.
 */
public class UserProfile {
    public String userId;
    public String displayName;
    public String email;
    public String phone;
    public String language;
    public String country;
    public String avatarUrl;
    public String refreshToken;
    /**
     * This field has no setter, so it can only be set by direct field access.
     */
    public long lastLoginTime;
    public boolean verified;


    public String remarks = "";  //Details about the profile, information.



    public UserProfile(){
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getEmail() {
        return email;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    // Setter Country
    public void setCountry(String country) {
        this.country = country;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getLanguage() {
        return language;
    }

    //Setter Phone

    public void setPhone(String phone) {
        this.phone = phone;
    }

    // Setter Language
    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

}
