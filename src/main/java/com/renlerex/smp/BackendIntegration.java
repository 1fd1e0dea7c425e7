package com.renlerex.smp;

import com.renlerex.os.data.bcf.BCFServerInfo;
import com.renlerex.smp.data.dataobject.product.SMPProduct;

import java.util.List;

/**
 * Contract between the application and the licensing backend. Methods that may need user input or
 * report errors take the callback handler that supplies them.
 */
public interface BackendIntegration
{
    /**
     * Starts up the application and possibly registering it to the SMP
     *
     * @param callBkHandler The callback handler for asking credentials etc
     * @param chosenProduct that will be registered.
     * @throws WrongPasswordException when the credentials were refused and the startup is to be retried
     */
    RenlerexProduct startup(IntegrationCallBackHandler callBkHandler, RenlerexProduct chosenProduct)
        throws WrongPasswordException;


    /**
     * Registers the application to the Renlerex Model Checker backend
     *
     * @param callBkHandler The callback handler for asking credentials etc.
     * @return Information about the result of the registering operation.
     */
    RegisterResult smcRegistration(IntegrationCallBackHandler callBkHandler);


    /**
     * Tries to activate offline license with given filePath
     *
     * @param filePath to the offline file
     * @return true if activation was successful, false if not.
     */
    boolean activateOfflineLicense(String filePath);


    String[] getConnectionErrorMessage(IntegrationCallBackHandler callBkHandler);


    boolean areThereFailedConnections(IntegrationCallBackHandler callBkHandler);


    /**
     * millis is a duration in milliseconds. The handler is passed because borrowing may need
     * credentials or error reporting.
     */
    boolean borrow(long millis, IntegrationCallBackHandler callBkHandler);


    boolean returnBorrowed(IntegrationCallBackHandler callBkHandler);


    boolean downloadProduct(SMPProduct product, Platform operatingSystem, InputStreamHandler cb);


    /**
     * Disables license handling and shuts down the application integration
     *
     * @param safe         True for disabling licensing services, false for stopping services quickly.
     *                     Disabling licensing services can be a slow operation and the function may block for the whole duration of the disabling.
     *                     Omitting disabling licensing services will only stop agent/timer threads from executing further.
     * @param callBkHandler the callback handler.
     * @return true if successful, false otherwise
     */
    boolean shutdown(boolean safe, IntegrationCallBackHandler callBkHandler);


    /**
     * page and size select one slice of the matching products. currentLocale is passed as a
     * string, not a Locale.
     */
    List<SMPProduct> getAvailableProducts(String searchText,
                                          Platform os, ProductType type,
                                          ProductSortOrder order,
                                          int page,
                                          int size,
                                          String currentLocale);


    DataCollectorInterface getDataCollector();


    /**
     * Deprecated, so new callers should not depend on it.
     */
    @Deprecated
    byte[] getSscBytes(String decompressedLocation);


    /**
     * i selects which ticket is returned.
     */
    String getOfflineLicenseTicket(int i);


    String getUserName();


    String getCompanyName();


    String getBcfAlias();


    String getSmcWebContentUrl();


    void setHelpLanguageCode(String code);


    void setHelpVersion(String helpVersion);


    String getOnlineHelpUrl(String topicName);


    String getEnvironmentName();


    String getEnvironmentUrl();


    /**
     * Gives the login form type and the optional URL and HTML resources used by the register
     * dialog.
     */
    RegisterDialogParameters getRegisterDialogParameters();


    List<BCFServerInfo> getExternalServers();
}
