package com.obtebex.naviginesdk;

/**
 * This class is used to store date and version of current build.<br>
 */
public final class BuildInfo
{
    /** Date of current build (ISO format: yyyy-mm-dd) */
    public static final String BUILD_DATE = "2017-06-01";

    /** Version of current build */
    public static final String BUILD_VERSION = "51c4091";
}
