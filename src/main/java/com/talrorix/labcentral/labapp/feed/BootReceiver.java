package com.talrorix.labcentral.labapp.feed;

/**
 * Receives BOOT_COMPLETED; enabled only while feeds are stored (see LabUtils).
 */
public class BootReceiver extends NotificationReceiver
{
}
