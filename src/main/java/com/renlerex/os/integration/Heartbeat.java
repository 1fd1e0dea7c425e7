/*
 * Keeps a floating or borrowed license checked out by requesting it again on a background
 * scheduler, and handles the failures. setCheckoutInfo must run first, because each refresh reuses
 * the stored product, version, token and environment. setRefreshInfo stores each returned license
 * with its type, refresh delay and expiry. startHeartbeat schedules one run, and each run calls
 * refreshCheckOut and then handleRefreshResult, which schedules the next run. Repeated failures
 * lead through overdraft retries, a failure dialog and warning retries to a check-in and process
 * exit. An expiration dialog with a five-hourly reminder shares the same two-thread scheduler.
 */
package com.renlerex.os.integration;

import com.renlerex.machineutils.UnsupportedOperatingSystemException;
import com.renlerex.os.model.ConfigurationResponse;
import com.renlerex.os.model.ProductType;
import com.renlerex.smp.BackendEnvironment;
import com.renlerex.smp.DataCollectorInterface;
import com.renlerex.util.extensions.ExtensionInterface;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Heartbeat class to keep the check out of the current license active.
 */
@ExtensionInterface
public class Heartbeat implements DataCollectorInterface
{
    private static final Logger log = LoggerFactory.getLogger(Heartbeat.class);
    private static final ResourceBundle messages = OsApiIntegration.getErrorMessages();

    private ProductType product;
    private String version;
    private AccessToken accessToken;
    private JwsWrapper licenseWrapper;
    /**
     * Shared by the heartbeat chain and the expiration reminder; stop shuts it down, while pause
     * only cancels the current tasks.
     */
    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(2);
    private ScheduledFuture heartbeatTask;
    private ScheduledFuture warningTask;
    private LicenseType licenseType = LicenseType.FLOATING; // Set default LicenseType to FLOATING
    private ConfigurationResponse configurationResponse;
    private long licenseExpiry;
    /**
     * overdraftCount, overdraftWarningShown and warningsLeft hold the failure state that
     * handleRefreshResult walks through, and every successful refresh resets them.
     */
    private int overdraftCount = 0;
    /**
     * Evaluated during construction after licenseType, so it takes the FLOATING warning limit;
     * licenseType must stay declared above this field.
     */
    private int warningsLeft = getLicenseType().getWarningLimit();
    private boolean overdraftWarningShown = false;
    private Runnable heartbeatRunnable;
    private Runnable warningRunnable;
    /**
     * Set once a reminder chain starts, so later successful refreshes do not start a second one.
     */
    private boolean warningActive = false;
    private BackendEnvironment environment;

    /*
     * This data is stored to be used in refresh requests (check out at refresh after check in
     * denial)
     * */
    public void setCheckoutInfo( ProductType product, String version, AccessToken token,
        BackendEnvironment environment )
    {
        this.product = product;
        this.version = version;
        this.accessToken = token;
        this.environment = environment;
    }

    /**
     * Check out refresh. Holds the current license registered and actualizes the check out
     * information.
     *
     * @param timeStamp
     *     in milliseconds.
     * @param checkOutTime
     *     time in seconds for which backend should hold product checked out
     *
     * @return True if refresh check out was successful, otherwise false.
     */
    public boolean refreshCheckOut( long timeStamp, long checkOutTime )
    {
        boolean result = false;
        try
        {
            // timeStamp and checkOutTime are used only in the log message; the checkout itself
            // uses the fields stored by setCheckoutInfo.
            Optional<JwsWrapper> response =
                CheckInCheckOutIntegration.checkOut( product, version, accessToken, environment );
            if( response.isPresent() )
            {
                // A successful response replaces the stored license, so the type, refresh delay
                // and expiry follow the newest token.
                setRefreshInfo( response.get() );
                result = true;
                log.info(
                    "License checked out at {} for {} seconds. Licence type = {}",
                    IntegrationUtils.formatTimeStamp( timeStamp ),
                    checkOutTime,
                    getLicenseType().getType().name() );
            }
            else
            {
                log.error( "Check out response after refresh is empty" );
            }
        }
        catch( IntegrationException e )
        {
            log.error( "Refreshing of the license was unsuccessful. Error: {}", e.getMessage(), e );
        }
        catch( UnsupportedOperatingSystemException e )
        {
            log.error( "Refreshing of the license was unsuccessful. Error: {}", e.getMessage(), e );
        }
        // False on an empty response or on either caught exception; handleRefreshResult counts
        // each of these as a failure.
        return result;
    }

    /**
     * Check in prerequisite. Actualizes this date used for model check in.
     *
     * @param response
     *     check out response. Must not be null.
     */
    public void setRefreshInfo( JwsWrapper response )
    {
        // A borrowed claim of true gives BORROWED, otherwise FLOATING, the same rule as
        // JWTUtils.getLicenseType.
        LicenseType type =
            JWTUtils.getBorrowed( response.getLicenseJws() ) ? LicenseType.BORROWED
                : LicenseType.FLOATING;
        setRefreshInfo( response, type );
    }

    public void setRefreshInfo( JwsWrapper response, LicenseType type )
    {
        licenseWrapper = response;
        this.licenseType = type;
        // The token's recommended refresh delay is raised to the configured minimum, if one is
        // set, and stored on the license type, where startHeartbeat and handleRefreshResult read
        // it.
        this.licenseType.setCheckoutTime(
            clampRefreshTimeout( JWTUtils.getRecommendedRefreshTime( licenseWrapper.getLicenseJws() ) ) );
        // Expiry is kept in epoch milliseconds for the expiration check and the dialog text.
        licenseExpiry = licenseWrapper.getLicenseJws().getBody().getExpiration().getTime();
    }

    /**
     * Retrieve the saved check-in date.
     *
     * @return JWS element with the check out information received form the backend. Null, if no
     *         check out data has been stored.
     */
    public Jws<Claims> getCheckInInfo()
    {
        return licenseWrapper == null ? null : licenseWrapper.getLicenseJws();
    }

    /**
     * Retrieve the saved check-in license as String.
     *
     * @return License string received form the backend. Empty string, if no check out data has
     *         been stored.
     */
    public String getLicenseAsString()
    {
        return licenseWrapper == null ? "" : licenseWrapper.getLicenseString();
    }

    /**
     * Sends a check-in message to the environment.
     **/
    public void checkIn()
    {
        try
        {
            // Needs a license stored by setRefreshInfo; the token's ID claim identifies the
            // checkout to release.
            CheckInCheckOutIntegration
                .checkIn( licenseWrapper.getLicenseJws().getBody().getId(), accessToken, environment );
            log.info(
                "License checked in at {}",
                IntegrationUtils.formatTimeStamp( System.currentTimeMillis() ) );
        }
        catch( IntegrationException e )
        {
            log.error( "Unsuccessful check-in of the license. Error: {}", e.getMessage(), e );
        }
    }

    public void setConfigurationResponse( Optional<ConfigurationResponse> response )
    {
        // An empty Optional keeps any earlier configuration, so clamping goes on using it.
        if( response.isPresent() )
        {
            this.configurationResponse = response.get();
        }
    }

    public void setLicenseType( LicenseType type )
    {
        this.licenseType = type;
    }

    private LicenseType getLicenseType()
    {
        return licenseType;
    }

    private int clampRefreshTimeout( int timeout )
    {
        int result = timeout;

        if( configurationResponse != null )
        {
            // Example: a configured minimum of 300 seconds turns a requested 120 into 300, while
            // 900 stays 900; without a configuration the value passes through unchanged.
            result =
                Math.max( configurationResponse.getMinimumLicenseRefreshTimeoutSeconds().intValue(), timeout );
        }
        return result;
    }

    public String getExpirationTime()
    {
        return IntegrationUtils.formatTimeStamp( licenseExpiry );
    }

    boolean isExpiringSoon()
    {
        // Uses the expiry stored by setRefreshInfo; the remaining milliseconds are scaled by 1000
        // before the comparison with the license type's expiration warning time.
        return ( licenseExpiry - System.currentTimeMillis() ) * 1000L
            <= licenseType.getExpirationWarningTime();
    }

    void showExpirationWarningIfNotActive()
    {
        if( !warningActive )
        {
            showExpirationWarningIfNeeded();
        }
    }

    private void showExpirationDialog()
    {
        String title = messages.getString( "ExpirationWarning.Title" );
        String description =
            new MessageFormat( messages.getString( "ExpirationWarning.Description" ) )
                .format( new Object[]{ getExpirationTime() } );
        // showMessageDialog blocks the calling thread until the dialog is dismissed, so the
        // reminder task schedules its next run only after this dialog closes.
        JOptionPane.showMessageDialog( new JFrame(), description, title, JOptionPane.WARNING_MESSAGE );
    }

    JFrame createTopFrame()
    {
        JFrame topWindow = new JFrame();
        // An always-on-top owner keeps the failure dialog in front of other windows.
        topWindow.setAlwaysOnTop( true );
        return topWindow;
    }

    void showLicenseFailureWarning( int retryDelay )
    {
        JFrame topWindow = createTopFrame();

        String title = messages.getString( "LicenseFailureWarning.Title" );
        // Whole minutes until forced exit: the warning limit times the retry delay in seconds,
        // divided by 60. For example, limit 3 with delay 600 gives 30, and limit 3 with delay 50
        // truncates 150/60 to 2.
        int timeToExitInMinutes =
            ( getLicenseType().getWarningLimit() * retryDelay ) / 60;
        String description =
            new MessageFormat( messages.getString( "LicenseFailureWarning.Description" ) )
                .format( new Object[]{ timeToExitInMinutes, messages.getString( product.name() ) } );
        JOptionPane.showMessageDialog( topWindow, description, title, JOptionPane.ERROR_MESSAGE );
    }

    public void showExpirationWarningIfNeeded()
    {
        if( isExpiringSoon() )
        {
            showExpirationDialog();
            // Runs only when the license is close to expiry, so no reminder chain starts
            // otherwise.
            startWarningReminder();
        }
    }

    /**
     * Starts heartbeat for producing heartbeat log records and refreshing the check out every
     * checkoutTime seconds.
     */
    public void startHeartbeat()
    {
        // A one-shot runnable that does not repeat by itself; the rescheduling happens in
        // handleRefreshResult.
        heartbeatRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                boolean result = refreshCheckOut( System.currentTimeMillis(),
                    clampRefreshTimeout( getLicenseType().getCheckoutTime() ) );

                handleRefreshResult( result );
            }
        };
        log.info(
            "License checked out at {} for {} seconds. License type = {}",
            IntegrationUtils.formatTimeStamp( System.currentTimeMillis() ),
            clampRefreshTimeout( getLicenseType().getCheckoutTime() ),
            getLicenseType().getType().name() );
        // The first refresh waits one full, clamped checkout period, since the license was only
        // just checked out.
        heartbeatTask = getScheduler().schedule( heartbeatRunnable,
            clampRefreshTimeout( getLicenseType().getCheckoutTime() ),
            TimeUnit.SECONDS );
    }

    /**
     * Trace with an overdraft limit of 2 and a warning limit of 3: failures 1 and 2 retry after
     * the overdraft retry time, failure 3 shows the dialog, failures 4 to 6 use up the remaining
     * warnings, and failure 7 checks in and exits. Any success before that restarts the count.
     */
    void handleRefreshResult( boolean result )
    {
        if( result )
        {
            overdraftCount = 0;
            overdraftWarningShown = false;
            warningsLeft = getLicenseType().getWarningLimit();
            // Checks expiry after each success; the warningActive flag makes sure only one
            // reminder chain is started.
            showExpirationWarningIfNotActive();
            heartbeatTask = getScheduler().schedule( heartbeatRunnable,
                clampRefreshTimeout( getLicenseType().getCheckoutTime() ),
                TimeUnit.SECONDS );
        }
        else if( overdraftCount < getLicenseType().getOverdraftLimit() )
        {
            // Check out fails.  Take backend communication error to an overdraft count.  And retry
            // in timeout time.
            overdraftCount++;
            heartbeatTask = getScheduler().schedule( heartbeatRunnable,
                clampRefreshTimeout( getLicenseType().getOverdraftRetryTime() ),
                TimeUnit.SECONDS );
        }
        else
        {
            if( !overdraftWarningShown )
            {
                overdraftWarningShown = true;
                int warningTime = clampRefreshTimeout( getLicenseType().getWarningRetryTime() );
                // The dialog blocks this scheduler thread, so the retry below is scheduled only
                // once it has been closed.
                showLicenseFailureWarning( warningTime );
                heartbeatTask = getScheduler().schedule( heartbeatRunnable, warningTime, TimeUnit.SECONDS );
            }
            else if( warningsLeft > 0 )
            {
                warningsLeft--;
                heartbeatTask = getScheduler().schedule( heartbeatRunnable,
                    clampRefreshTimeout( getLicenseType().getWarningRetryTime() ),
                    TimeUnit.SECONDS );
            }
            else
            {
                // Releases the license before ending the JVM with status 0.
                checkIn();
                System.exit( 0 );
            }
        }
    }

    private void startWarningReminder()
    {
        // Set before scheduling so that showExpirationWarningIfNotActive skips further dialogs and
        // reminders.
        warningActive = true;
        warningRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                showExpirationDialog();
                // Re-arms itself on each run, which gives a reminder every five hours until it is
                // paused or stopped.
                warningTask =
                    getScheduler().schedule( warningRunnable, 5L,
                        TimeUnit.HOURS );
            }
        };
        warningTask = getScheduler().schedule( warningRunnable,
            5L, TimeUnit.HOURS );
    }

    /**
     * Shuts down the scheduler used for check out refresh and expiration reminders.
     */
    public void stop()
    {
        // shutdownNow interrupts running tasks and drops pending ones, and any later scheduling on
        // this executor is rejected.
        getScheduler().shutdownNow();
    }

    public void pause()
    {
        if( heartbeatTask != null )
        {
            // cancel(true) may interrupt a run in progress; the executor stays usable, so
            // startHeartbeat can schedule again.
            heartbeatTask.cancel( true );
        }
        if( warningTask != null )
        {
            warningTask.cancel( true );
        }
    }

    /**
     * Called when check-out attempt is denied.
     *
     * @param timeStamp
     *     in milliseconds.
     */
    public void sendDenialMessage( long timeStamp )
    {
        log.info( "License checked out denied at {}", IntegrationUtils.formatTimeStamp( timeStamp ) );
    }

    ScheduledThreadPoolExecutor getScheduler()
    {
        return scheduler;
    }

    public ProductType getProduct()
    {
        return product;
    }

    public String getVersion()
    {
        return version;
    }

    public void setAccessToken( AccessToken accessToken )
    {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken()
    {
        return accessToken;
    }

    public ConfigurationResponse getConfigurationResponse()
    {
        return configurationResponse;
    }
}
