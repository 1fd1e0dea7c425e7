package com.renlerex.smp;

import com.renlerex.smp.data.dataobject.startup.SMCPlugin;
import com.renlerex.smp.proxy.ProxySetting;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Implemented by the application so licensing code can ask the user for input and report licensing
 * events and errors back to it.
 */
public interface IntegrationCallBackHandler
{
    /**
     * Gets user name and password from the user.
     *
     * @return IntegrationLoginDetails containing user name, and password, or exit request.
     */
    IntegrationLoginDetails getUsernameAndPasswordOrOffline();

    /**
     * Returns the same details type as the username path, so callers read either result through
     * IntegrationLoginDetails.
     */
    IntegrationLoginDetails getEmailAndLicenseKey();


    /**
     * Shows the login dialog; emailLogin asks for the email and licence key instead of the
     * password. Returns null when the user chose the viewer.
     */
    IntegrationLoginDetails showRegisterDialog(boolean emailLogin);


    /**
     * Returns the current Proxy setting the application has.
     *
     * @return A proxy setting which contains needed information about the proxies
     */
    ProxySetting getProxySetting();


    /**
     * Handles the encountered errors.
     *
     * @param error encountered.
     */
    void errorHandler(IntegrationError error);


    String getApplicationVersion();


    List<SMCPlugin> getApplicationModules();


    /**
     * Can be used to register a bunch of options to somewhere.
     * The method should return true if the options were successfully registered or false if not.
     */
    boolean registerOptions(String product, Map<String, String> options);


    boolean isOfflineLicense();


    void setRelaxedLicensing(boolean isEnabled);


    void showSMVRegistrationDialog(SMVLoginDataInterface data);


    ApplicationIntegrationParameters switchToProduct(String string);


    /**
     * graceDays is a count of days, not milliseconds.
     */
    void licenseNearingExpiration(long graceDays);


    void licenseExpired();


    /**
     * Will be called when a license heartbeat update fails but the Updater will continue trying to update the license
     *
     * @param ntries When fail will occur
     */
    void licenseUpdateFailedStillRetrying(long ntries);


    /**
     * The licence was activated - there is no previous license installed.
     *
     * @param remainingGraceDays number of grace days remaining
     */
    void licenseActivated(long remainingGraceDays);


    void licensingFatalError(Throwable exc);


    /**
     * remainingUseInMilliseconds is a boxed Long, so callers can pass null. isUnlimited is passed
     * separately from the dates.
     */
    void licenseExpirationUpdated(Date activationDate,
                                  Date expirationDate,
                                  Long remainingUseInMilliseconds,
                                  boolean isUnlimited);


    void licenseAlreadyCheckedOut(String userName);


    void poolUserLimitExceeded();


    /**
     * Licensing files are placed under the folder this returns.
     */
    File getLicensingParentFolder();


    boolean keepLoggedIn();


    long getBorrowedLicenseExpirationTimeInSystem();


    boolean isBorrowedLicenseValidInSystem();


    /**
     * Returns an enum constant whose feature value and trial flag are shared across the whole
     * program.
     */
    RenlerexProduct getCurrentProduct();


    void enableFeatures(RenlerexProduct renlerexProduct);


    void sendBorrowLicenseExpirationWarning();


    /**
     * Takes a handler argument even though it is itself a handler, so the check can act through
     * either one.
     */
    RenlerexProduct checkTrialLicense(IntegrationCallBackHandler callBkHandler, RenlerexProduct product);


    /**
     * @deprecated Not used anymore;
     */
    @Deprecated
    void registerFeatures();


    /**
     * @deprecated Not used anymore;
     */
    @Deprecated
    void checkErrors() throws WrongPasswordException;


    /**
     * @deprecated Not used anymore;
     */
    @Deprecated
    void setCollectErrors(boolean b);


    /**
     * @deprecated Not used anymore;
     */
    @Deprecated
    void clearErrors();
}
