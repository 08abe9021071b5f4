/*
 * Holds one version record of an asset as five public fields, each marked with ClassAnalyzer.Key:
 * version number, content version, user, date and the external reference form. Equality compares
 * all five fields, with the strings compared through TypeConversion, and the hash is built from
 * the same five fields.
 */
package com.evtator.support.asset.version;

import com.evtator.support.json.ClassAnalyzer;
import com.evtator.support.util.TypeConversion;

import java.io.Serializable;

/**
 * Version info
 */
public class BasicVersionInfo implements Serializable {
    /**
     * A fixed serial id keeps instances written with this class definition readable after
     * compatible changes to it.
     */
    private static final long serialVersionUID = 440901719029770899L;

    /** [VCS] version, -1 is "current version" */
    @ClassAnalyzer.Key
    public int version = -1;
    /** [VCS] internal version with last content change serial. */
    @ClassAnalyzer.Key
    public int contentVersion;
    /** [VCS] user which created this version */
    @ClassAnalyzer.Key
    public String user = "";
    /** [VCS] date when this version was created. */
    @ClassAnalyzer.Key
    public String modifiedDate = "";
    /** [VCS] in external legacy form */
    @ClassAnalyzer.Key
    public String assetRefExtForm = "";


    /**
     * Every default is overwritten here, including version -1. Null strings are accepted, and both
     * equals and hashCode allow for them.
     */
    public BasicVersionInfo(String assetRefExtForm, int version, int contentVersion, String user, String date) {
        this.assetRefExtForm = assetRefExtForm;
        this.version = version;
        this.contentVersion = contentVersion;
        this.user = user;
        this.modifiedDate = date;
    }

    @Override
    public String toString() {
        // contentVersion is left out, so two unequal instances can print the same text.
        return assetRefExtForm + "; version: " + version + "; user: " + user + " date: " + modifiedDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass instead of using instanceof means an instance of a subclass never
        // equals a plain BasicVersionInfo.
        if (o == null || getClass() != o.getClass()) return false;

        BasicVersionInfo that = (BasicVersionInfo)o;
        if (version != that.version) return false;
        if (contentVersion != that.contentVersion) return false;
        if (!TypeConversion.equals(user, that.user)) return false;
        if (!TypeConversion.equals(modifiedDate, that.modifiedDate)) return false;
        return TypeConversion.equals(assetRefExtForm, that.assetRefExtForm);
    }

    @Override
    public int hashCode() {
        // Each null string adds 0; for example version 2, contentVersion 5 and all three strings
        // null give 67, 2077, 64387, then 1995997.
        int result = version;
        result = 31 * result + contentVersion;
        result = 31 * result + (user != null ? user.hashCode() : 0);
        result = 31 * result + (modifiedDate != null ? modifiedDate.hashCode() : 0);
        result = 31 * result + (assetRefExtForm != null ? assetRefExtForm.hashCode() : 0);
        return result;
    }
}
