package com.renlerex.os.integration;

import java.util.concurrent.TimeUnit;

/**
 * The kinds of licence the heartbeat keeps: a floating licence is refreshed every checkout time,
 * a borrowed one is held for the borrowed period. Times are in seconds, except the expiration
 * warning time, which is compared with the milliseconds left times 1000 (microseconds).
 */
public enum LicenseType
{
    FLOATING(3600, 3, 300, 3, 300, 0L),
    BORROWED(3600, 3, 300, 3, 300, TimeUnit.DAYS.toMicros(4));

    private int checkoutTime;
    private final int overdraftLimit;
    private final int overdraftRetryTime;
    private final int warningLimit;
    private final int warningRetryTime;
    private final long expirationWarningTime;

    LicenseType(int checkoutTime, int overdraftLimit, int overdraftRetryTime, int warningLimit,
        int warningRetryTime, long expirationWarningTime)
    {
        this.checkoutTime = checkoutTime;
        this.overdraftLimit = overdraftLimit;
        this.overdraftRetryTime = overdraftRetryTime;
        this.warningLimit = warningLimit;
        this.warningRetryTime = warningRetryTime;
        this.expirationWarningTime = expirationWarningTime;
    }

    public LicenseType getType()
    {
        return this;
    }

    public int getCheckoutTime()
    {
        return checkoutTime;
    }

    public void setCheckoutTime(int checkoutTime)
    {
        this.checkoutTime = checkoutTime;
    }

    public int getOverdraftLimit()
    {
        return overdraftLimit;
    }

    public int getOverdraftRetryTime()
    {
        return overdraftRetryTime;
    }

    public int getWarningLimit()
    {
        return warningLimit;
    }

    public int getWarningRetryTime()
    {
        return warningRetryTime;
    }

    public long getExpirationWarningTime()
    {
        return expirationWarningTime;
    }
}
