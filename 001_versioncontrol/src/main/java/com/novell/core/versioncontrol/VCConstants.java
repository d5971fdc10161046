package com.novell.core.versioncontrol;

/**
 * Preference keys all share the package name as prefix; the last constant is a field length, not a
 * key.
 */
public interface VCConstants
{

    /*
     * Set this AUTO_SCROLL_PREF_KEY to make SVN View auto scroll
     * always on activation.
     */
    public final static String AUTO_SCROLL_PREF_KEY = "com.novell.core.versioncontrol.autoScroll";

    public final static String POLLING_INTERVAL = "com.novell.core.versioncontrol.pollingInterval";

    public final static String SCHEDULE_POLLING = "com.novell.core.versioncontrol.schedulepolling";

    public final static String PROJECT_UPDATE = "com.novell.core.versioncontrol.projectUpdate";

    /**
     * Character limit for the polling interval entry; four characters allow numbers up to 9999.
     */
    public static final int VC_POLL_INTERVAL_FIELD_LENGTH = 4;
}
