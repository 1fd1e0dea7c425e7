/*
 * Stand-in for the usage-analytics SDK (revulytics.wrapper), which no registry serves: the
 * parameters of a connection, only held. Nothing is sent in this build (see RevulyticsConnection).
 */
package revulytics.wrapper;

/**
 * The parameters of an analytics connection: product, session, server and proxy.
 */
public class RevulyticsParams
{
    private String aesKeyHex;
    private String appName;
    private String configFilePath;
    private boolean multiSessionEnabled;
    private String productBuildNumber;
    private String productEdition;
    private String productID;
    private String productLanguage;
    private String productVersion;
    private RevulyticsConnectionType protocol;
    private boolean reachOutOnAutoSync;
    private String serverURL;
    private String sessionID;
    private String host;
    private int port;
    private String username;
    private String password;
    private String licenseKeyType;

    public void setAesKeyHex(String aesKeyHex)
    {
        this.aesKeyHex = aesKeyHex;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public void setConfigFilePath(String configFilePath)
    {
        this.configFilePath = configFilePath;
    }

    public void setMultiSessionEnabled(boolean multiSessionEnabled)
    {
        this.multiSessionEnabled = multiSessionEnabled;
    }

    public void setProductBuildNumber(String productBuildNumber)
    {
        this.productBuildNumber = productBuildNumber;
    }

    public void setProductEdition(String productEdition)
    {
        this.productEdition = productEdition;
    }

    public void setProductID(String productID)
    {
        this.productID = productID;
    }

    public void setProductLanguage(String productLanguage)
    {
        this.productLanguage = productLanguage;
    }

    public void setProductVersion(String productVersion)
    {
        this.productVersion = productVersion;
    }

    public void setProtocol(RevulyticsConnectionType protocol)
    {
        this.protocol = protocol;
    }

    public void setReachOutOnAutoSync(boolean reachOutOnAutoSync)
    {
        this.reachOutOnAutoSync = reachOutOnAutoSync;
    }

    public void setServerURL(String serverURL)
    {
        this.serverURL = serverURL;
    }

    public void setSessionID(String sessionID)
    {
        this.sessionID = sessionID;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setLicenseKeyType(String licenseKeyType)
    {
        this.licenseKeyType = licenseKeyType;
    }

    public String getServerURL()
    {
        return serverURL;
    }

    public String getSessionID()
    {
        return sessionID;
    }
}
