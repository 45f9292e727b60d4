package com.zalbevo.smartstream.util;

import android.os.Environment;

import java.util.Date;

public class ApplicationSettings {

    /**
     * Build-time switches read as constants; a null expirationDate means the license never
     * expires.
     */
    public static final boolean TESTING_MODE = false;

    //SET YOUR EXPIRATION DATE HERE
    public static final Date expirationDate = null;


    //FOR TESTING PURPOSES
    public static final String testVideo = Environment.getExternalStorageDirectory().getPath() + "/c.m4v";

}
