/*
 * Moves a running license between a floating lease and an offline borrowed lease, and stores and
 * reloads the borrowed one. Borrowing checks in the current lease and checks out a borrowed one
 * ending at the requested time. It then pauses the heartbeat, swaps its refresh info and restarts
 * it, and finally stores the license JSON and the certificate. Converting back checks out a
 * floating lease on the same heartbeat and deletes the stored files. A stored borrowed license is
 * accepted only if its hardware ID, recorded expiration, environment type and product all match.
 * When the heartbeat is not running or cannot be idled, a dialog is shown and the JVM is scheduled
 * to exit.
 */
package com.renlerex.os.integration;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renlerex.machineutils.HardwareInfo;
import com.renlerex.machineutils.UnsupportedOperatingSystemException;
import com.renlerex.os.model.ConfigurationResponse;
import com.renlerex.os.model.ProductType;
import com.renlerex.os.time.NTPUtils;
import com.renlerex.smp.BackendEnvironment;
import com.renlerex.smp.IntegrationCallBackHandler;
import com.renlerex.smp.RenlerexProduct;
import com.renlerex.util.extensions.ExtensionInterface;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class BorrowLicenseHandling {

  private static final Logger LOGGER =
          LoggerFactory.getLogger(BorrowLicenseHandling.class);

  /**
   * Supplies the dialog texts and the product display names, which are looked up by ProductType
   * enum name.
   */
  private static final ResourceBundle messages = OsApiIntegration.getErrorMessages();

  /**
   * Borrow the license after checking in the checkInInfo.
   *
   * @param heartbeat the running heartbeat of the current license
   * @param checkOutTime checkout time period in seconds
   * @param callBackHandler handler for the callback actions
   * @param backendEnvironment the backend environment that integration is currently connected to
   */
  static boolean borrowLicense(Heartbeat heartbeat, long checkOutTime,
          IntegrationCallBackHandler callBackHandler, BackendEnvironment backendEnvironment) {
    // A missing heartbeat or scheduler, or a scheduler that is shutting down, means there is no
    // live lease to swap, so the fail-and-exit path is taken.
    if (heartbeat == null || heartbeat.getScheduler() == null
            || heartbeat.getScheduler().isTerminating() || heartbeat.getScheduler().isTerminated()) {
      // The heartbeat must be running
      LOGGER.warn("Trying to extend a license lease for licensing that was not property "
              + "started, skipping license extension.");
      failAndExit(heartbeat);
      return false;
    }

    try {
      Jws<Claims> checkInInfo = heartbeat.getCheckInInfo();

      // The current lease is returned first, using the ID claim of its check-in token; if the
      // server refuses, nothing else is changed and false is returned.
      if (!CheckInCheckOutIntegration.checkIn(checkInInfo.getBody().getId(),
              heartbeat.getAccessToken(),
              backendEnvironment)) {
        LOGGER.error("Unable to check-in current license. Skipping borrowing");
        return false;
      }

      // The requested end is based on NTP time, not the local clock; for example, NTP now 10:00
      // plus 7200 seconds gives 12:00.
      OffsetDateTime expectedBorrowedTime =
              NTPUtils.getOffsetDateTime().plusSeconds(checkOutTime);

      // The true flag and end time request a borrowed lease. An empty result returns false after
      // the current lease has already been checked in.
      Optional<JwsWrapper> borrowedLicenseInfo =
              CheckInCheckOutIntegration
                      .checkOut(heartbeat.getProduct(), heartbeat.getVersion(),
                              heartbeat.getAccessToken(), true,
                              expectedBorrowedTime, backendEnvironment);
      if (!borrowedLicenseInfo.isPresent()) {
        return false;
      }

      Date licenseExpiration = borrowedLicenseInfo.get().getLicenseJws()
              .getBody().getExpiration();
      // isBefore compares instants, so converting to the system zone does not affect the later
      // comparison with the NTP-based time.
      OffsetDateTime currentBorrowedTime = OffsetDateTime
              .ofInstant(licenseExpiration.toInstant(), ZoneId.systemDefault());

      // The borrow is accepted when the requested end is earlier than the granted expiry plus one
      // hour. For example, granted 12:00 with requested 12:30 passes, while requested 13:00 fails.
      boolean result = isBeforeLimit(currentBorrowedTime, expectedBorrowedTime);
      boolean isLicenseStored = false;
      boolean isCertificateStored = false;

      if (result) {
        AccessToken accessToken = heartbeat.getAccessToken();
        String jwtString = accessToken.getToken();
        Jws<Claims> jws = JWTUtils.convertTokenToJWS(jwtString, backendEnvironment);

        // The callback gets the borrowed expiry, the access token's own expiry and the period in
        // seconds, with true here against false on the floating and load paths.
        callBackHandler.licenseExpirationUpdated(
                Date.from(currentBorrowedTime.toInstant()),
                jws.getBody().getExpiration(),
                checkOutTime,
                true);

        // The heartbeat is paused and its running tasks are drained before its refresh info is
        // replaced, so no scheduled task runs during the swap.
        pauseAndAwaitIdle(heartbeat,
                "The borrowed license can not be initialized after check-in current license.");

        LicenseType updateToBorrowed = LicenseType.BORROWED;
        // The checkout period is set on the BORROWED type before it goes to the heartbeat, and the
        // seconds value is narrowed from long to int.
        updateToBorrowed.setCheckoutTime((int) checkOutTime);
        heartbeat.setRefreshInfo(borrowedLicenseInfo.get(), updateToBorrowed);
        // The heartbeat restarts before storage, so if storing fails the heartbeat still runs on
        // the borrowed lease while the method returns false.
        heartbeat.startHeartbeat();

        String licenseString = borrowedLicenseInfo.get().getLicenseString();
        isLicenseStored = storeBorrowedLicense(licenseString, heartbeat.getConfigurationResponse(),
                heartbeat.getAccessToken(),
                callBackHandler.getLicensingParentFolder(),
                backendEnvironment);
        isCertificateStored = CertIntegration.storeCertificate();
      } else {
        LOGGER.warn(
                "Server did not accept the requested borrowing time. Requested Time: {}. Time "
                        + "returned by the server: {}",
                expectedBorrowedTime,
                currentBorrowedTime);
      }
      // Returns true only when the server accepted the time and both the license and the
      // certificate were stored.
      return result && isLicenseStored && isCertificateStored;
    } catch (IntegrationException | UnsupportedOperatingSystemException e) {
      // Integration and OS errors, interruption during the idle wait and expired credentials all
      // end in false, with the error logged.
      LOGGER.error("Borrow of the license has failed. {}", e.getMessage(), e);
      return false;
    } catch (InterruptedException e) {
      LOGGER.error("Borrowing was canceled unexpectedly.", e);
      return false;
    } catch (ExpiredJwtException e) {
      LOGGER.error("Credentials are expired: {}",
              e.getMessage());
      return false;
    }
  }

  /**
   * Verifies if {@code time} is before {@code limitTime} plus one hour.
   *
   * @param limitTime the limit time
   * @param time      the requested time which is compared against the limit time
   * @return whether the {@code time} is before the {@code limitTime} plus one hour
   */
  static boolean isBeforeLimit(OffsetDateTime limitTime, OffsetDateTime time) {
    // For example, a limit of 12:00 gives a threshold of 13:00; isBefore is strict, so a time of
    // exactly 13:00 returns false.
    OffsetDateTime thresholdTime = limitTime.plusSeconds(
            TimeUnit.HOURS.toSeconds(1));
    return time.isBefore(thresholdTime);
  }

  /**
   * Return the License borrowed by an end user on the check out to a floating license.
   *
   * @param heartbeat           contains the product type and version
   * @param backendEnvironment the backend environment that integration is currently connected to
   * @return boolean value based on whether the operation was successful or not.
   */
  static boolean convertToFloating(Heartbeat heartbeat, BackendEnvironment backendEnvironment) {
    // Uses the same running-heartbeat guard as borrowing, including the exit path.
    if (heartbeat == null
            || heartbeat.getScheduler() == null
            || heartbeat.getScheduler().isTerminating()
            || heartbeat.getScheduler().isTerminated()) {
      // The heartbeat must be running
      LOGGER.warn(
              "Trying to return a license lease for licensing that was not property "
                      + "started, skipping license extension.");
      failAndExit(heartbeat);
      return false;
    }

    try {
      IntegrationCallBackHandler callBackHandler = OsApiIntegration.getCallBackHandler();
      // ensureValid requests a new token through the callback handler when the current one is
      // missing or not valid for the next 48 hours.
      AccessToken accessToken = heartbeat.getAccessToken()
              .ensureValid(callBackHandler, backendEnvironment);

      String jwtString = accessToken
              .getToken();

      Jws<Claims> claims = JWTUtils.convertTokenToJWS(jwtString, backendEnvironment);

      // Reports a one-hour window starting now, with 3600 seconds and false, alongside the token's
      // expiry.
      callBackHandler.licenseExpirationUpdated(
              new Date(System.currentTimeMillis()),
              claims.getBody().getExpiration(),
              TimeUnit.HOURS.toSeconds(1),
              false);

      pauseAndAwaitIdle(heartbeat,
              "License updater could not be stopped. Unable to re-start with a " + "floating "
                      + "license.");

      // Called without the borrow flag and end time that borrowing passes.
      Optional<JwsWrapper> floatingLicenseInfo =
              CheckInCheckOutIntegration
                      .checkOut(heartbeat.getProduct(), heartbeat.getVersion(), accessToken,
                              backendEnvironment);

      if (floatingLicenseInfo.isPresent()) {
        LicenseType updateToFloating = LicenseType.FLOATING;

        // The possibly renewed token is put back on the heartbeat before the heartbeat restarts.
        heartbeat.setAccessToken(accessToken);
        heartbeat.setRefreshInfo(floatingLicenseInfo.get(), updateToFloating);
        heartbeat.startHeartbeat();

        // The stored license file and the certificate are removed only after the floating lease is
        // running; on an empty checkout nothing is deleted.
        deleteStoredFiles(backendEnvironment);

        CertIntegration.deleteStoredCertificate();
        return true;
      } else {
        LOGGER.warn("Unable to transform the borrowed license into a floating license");
        return false;
      }
    } catch (IntegrationException e) {
      LOGGER.error("Borrow of the license has failed. {}", e.getMessage(), e);
      return false;
    } catch (InterruptedException e) {
      LOGGER.error("Borrowing was canceled unexpectedly.", e);
      return false;
    } catch (UnsupportedOperatingSystemException e) {
      LOGGER.error("Borrow of the license has failed. {}", e.getMessage(), e);
      return false;
    } catch (ExpiredJwtException e) {
      LOGGER.error("Credentials are expired: {}",
              e.getMessage());
      return false;
    }
  }

  private static void pauseAndAwaitIdle(
          Heartbeat heartbeat,
          String message) throws InterruptedException {
    // Pauses first, then polls the scheduler's active task count every two seconds;
    // InterruptedException from the sleep goes to the caller.
    heartbeat.pause();

    int retries = 30;
    while (heartbeat.getScheduler().getActiveCount() > 0) {
      // With retries starting at 30, failAndExit is first reached after 31 waits, about 62
      // seconds, if tasks are still active.
      if (retries < 0) {
        LOGGER.error(message);
        failAndExit(heartbeat);
      }
      --retries;
      TimeUnit.SECONDS.sleep(2);
    }
  }

  @VisibleForTesting
  static void failAndExit(Heartbeat heartbeat) {
    // The invisible always-on-top frame serves as the dialog's parent so the modal message appears
    // above other windows.
    JFrame topFrame = new JFrame();
    topFrame.setAlwaysOnTop(true);
    String title = messages.getString("BorrowFailure.Title");
    // Placeholder {0} gets the product's display name taken from the check-in token, and {1} gets
    // 15, the minutes shown to the user.
    String message = new MessageFormat(
            messages.getString("BorrowFailure.Description")).format(
            new Object[]{messages.getString(
                    JWTUtils.getProductType(heartbeat.getCheckInInfo()).name()),
                    Math.round(15.0F)});
    // showMessageDialog blocks until the dialog is dismissed, so the exit timer starts only after
    // that.
    JOptionPane.showMessageDialog(topFrame, message, title, JOptionPane.ERROR_MESSAGE);
    // Shut down the application after 15 minutes
    new ScheduledThreadPoolExecutor(1)
            .schedule(new Runnable() {
              @Override
              public void run() {
                System.exit(0);
              }
            }, 900L, TimeUnit.SECONDS);
  }


  private static boolean storeBorrowedLicense(
          String licenseString,
          ConfigurationResponse configurationResponse,
          AccessToken accessToken,
          File dir,
          BackendEnvironment backendEnvironment) {
    try {
      // Writes the license string, configuration response and environment as JSON into the
      // environment's borrowed-license store under dir.
      SensitiveDataStorage.storeSecret(dir,
              BorrowedLicense.toJson(
                      new BorrowedLicense(
                              licenseString, configurationResponse, backendEnvironment)),
              BasePathResolver.getBorrowedLicenseStorage(backendEnvironment));

      // The access token is written only when none is stored or the stored value is empty, so an
      // existing stored token is kept.
      Optional<String> storedToken = SensitiveDataStorage
              .loadSecret(dir, BasePathResolver.getAccessTokenStorage(backendEnvironment));
      if (!storedToken.isPresent() || storedToken.get().isEmpty()) {
        SensitiveDataStorage
                .storeSecret(dir, accessToken.getToken(),
                        BasePathResolver.getAccessTokenStorage(backendEnvironment));
      }
    } catch (GeneralSecurityException | IOException e) {
      // A security or I/O failure in either write returns false; if the token write fails, the
      // license JSON has already been written.
      LOGGER.error("Borrowed License could not be stored.", e);
      return false;
    }
    return true;
  }

  static Optional<BorrowedLicense> loadBorrowedLicense(BackendEnvironment backendEnvironment,
          RenlerexProduct productType,
          AccessToken accessToken) {
    // Starts empty, so a missing, unreadable or invalid cache all lead to the one-hour default
    // report below.
    Optional<BorrowedLicense> borrowedLicense = Optional.empty();
    IntegrationCallBackHandler callBackHandler = OsApiIntegration.getCallBackHandler();
    try {
      Optional<String> licenseCacheString = SensitiveDataStorage.loadSecret(
              callBackHandler.getLicensingParentFolder(),
              BasePathResolver.getBorrowedLicenseStorage(backendEnvironment));
      if (licenseCacheString.isPresent()) {
        // ofNullable turns a null result from Gson into an empty Optional.
        borrowedLicense = Optional.ofNullable(
                BorrowedLicense.fromJson(
                        licenseCacheString.get()));

        borrowedLicense =
                isBorrowedLicenseValid(borrowedLicense, backendEnvironment, productType)
                        ? borrowedLicense : Optional.empty();
      }
    } catch (GeneralSecurityException | IOException | UnsupportedOperatingSystemException e) {
      LOGGER.warn("Problem was encountered when trying to retrieve the borrowed license. "
              + "Stored Borrowed License could not be read.", e);
    }
    // A valid license reports its own expiry, the token's expiry, 0 seconds and false to the
    // callback.
    if (borrowedLicense.isPresent()) {
      Date expirationDate =
              borrowedLicense
                      .get()
                      .getJwsWrapper()
                      .getLicenseJws()
                      .getBody()
                      .getExpiration();
      Date expirationDateToken;
      try {
        // If the token cannot be parsed or has no expiration claim, the license expiry is used for
        // both dates.
        expirationDateToken =
                JWTUtils.convertTokenToJWS(accessToken.getToken(),
                backendEnvironment)
                        .getBody()
                        .getExpiration();
        if (expirationDateToken == null) {
          expirationDateToken = expirationDate;
        }
      } catch (Exception e) {
        LOGGER.debug("Access token expiration time could not be read. User expiration time is set "
                + "equal to the borrowed license expiration time.", e);
        expirationDateToken = expirationDate;
      }
      callBackHandler.licenseExpirationUpdated(expirationDate,
              expirationDateToken,
              0L,
              false);
    } else {
      // Without a valid license, reports a window from now to one hour later with 3600 seconds;
      // for example, now 09:15 gives 10:15.
      Date now = new Date();
      callBackHandler.licenseExpirationUpdated(now,
              DateUtils.addHours(now, 1),
              TimeUnit.HOURS.toSeconds(1),
              false);
    }
    return borrowedLicense;
  }

  static boolean isBorrowedLicenseValid(
          Optional<BorrowedLicense> borrowedLicense, BackendEnvironment backendEnvironment,
          RenlerexProduct productType) throws UnsupportedOperatingSystemException {
    // getJwsWrapper parses the license string again on each call and returns null when parsing
    // fails, so an unreadable license is rejected here.
    boolean isValid =
            borrowedLicense.isPresent()
                    && borrowedLicense.get().configurationResponse != null
                    && borrowedLicense.get().getJwsWrapper() != null;
    if (isValid) {
      BorrowedLicense borrowedLicenseCache = borrowedLicense.get();

      // Verify HWID
      String hardwareId =
              JWTUtils.getHardwareInfo(borrowedLicenseCache.getJwsWrapper().getLicenseJws());
      String calculatedId =
              new HardwareInfo()
                      .getId(OsApiIntegration.getCallBackHandler().getLicensingParentFolder());
      // The hardware ID claim must equal the ID computed for this machine from the licensing
      // folder, and a null computed ID fails.
      if (calculatedId == null || !calculatedId.equals(hardwareId)) {
        LOGGER.error("Borrowed license fingerprint does not match the computer's fingerprint");
        isValid = false;
      }

      // Verify expiration time
      if (isValid) {
        long licenseExpirationTime =
                borrowedLicenseCache
                        .getJwsWrapper()
                        .getLicenseJws()
                        .getBody()
                        .getExpiration()
                        .getTime();
        long storedExpirationTime =
                OsApiIntegration.getCallBackHandler().getBorrowedLicenseExpirationTimeInSystem();
        // Compared exactly in milliseconds against the value from the callback handler; for
        // example, values 1000 ms apart fail.
        if (storedExpirationTime != licenseExpirationTime) {
          LOGGER.error(
                  "Borrowed license expiration time ({}) does not match the computer's stored "
                          + "expiration time ({})",
                  licenseExpirationTime,
                  storedExpirationTime);
          isValid = false;
        }
      }

      // Verify environment
      if (isValid) {
        BackendEnvironment licenseEnvironment = borrowedLicenseCache.environment;
        // Only the environment type is compared, so two environments of the same type with
        // different IDs pass.
        if (backendEnvironment.getType() != licenseEnvironment.getType()) {
          LOGGER.error("Borrowed license environment ({}) does not match the start-up "
                          + "environment ({})",
                  licenseEnvironment.getId(),
                  backendEnvironment.getId());
          isValid = false;
        }
      }

      // Verify product
      if (isValid) {
        // The start-up product is converted to ProductType so it can be compared with the product
        // claim in the license.
        ProductType integrationProduct = IntegrationUtils.convertProductType(productType);

        ProductType borrowedProduct = JWTUtils
                .getProductType(borrowedLicenseCache.getJwsWrapper().getLicenseJws());
        if (borrowedProduct != integrationProduct) {
          LOGGER.error("Borrowed license product ({}) does not match the start-up product ({})",
                  messages.getString(borrowedProduct.name()),
                  messages.getString(integrationProduct.name()));
          isValid = false;
        }
      }
    }
    return isValid;
  }

  private static void deleteStoredFiles(BackendEnvironment backendEnvironment) {
    IntegrationCallBackHandler callBackHandler = OsApiIntegration.getCallBackHandler();
    // The borrowed-license file is deleted whenever it exists.
    File borrowedLicenseFile = new File(callBackHandler.getLicensingParentFolder(),
            BasePathResolver.getBorrowedLicenseStorage(backendEnvironment).getFileName());
    if (borrowedLicenseFile.exists()) {
      borrowedLicenseFile.delete();
    }

    // The access token file is removed only when keep-logged-in is off, so a token saved for that
    // setting survives the conversion.
    if (!callBackHandler.keepLoggedIn()) {
      File accessTokenFile = new File(callBackHandler.getLicensingParentFolder(),
              BasePathResolver.getAccessTokenStorage(backendEnvironment).getFileName());
      if (accessTokenFile.exists()) {
        accessTokenFile.delete();
      }
    }
  }

  /**
   * Gson-serialized record of a borrowed license holding the license string, configuration
   * response, environment, store time and product ID list; the static Gson field is not serialized
   * because Gson skips static fields.
   */
  static final class BorrowedLicense {
    private final String licenseString;
    private final ConfigurationResponse configurationResponse;

    private final BackendEnvironment environment;

    // Time at which the license was stored
    private long storedTime;

    private String productVersion;
    private static final Gson GSON = new GsonBuilder().create();

    public BorrowedLicense(String licenseString,
            ConfigurationResponse configurationResponse,
            BackendEnvironment environment) {
      this.licenseString = licenseString;
      this.configurationResponse = configurationResponse;
      this.environment = environment;

      // storedTime uses NTP time; fromJson does not run this constructor and restores both values
      // from the JSON instead.
      this.storedTime = NTPUtils.getTime();
      this.productVersion = ExtensionProductHandling.getProductIdList();
    }

    public static String toJson(BorrowedLicense borrowedLicense) {
      return GSON.toJson(borrowedLicense);
    }

    public static BorrowedLicense fromJson(String str) {
      return GSON.fromJson(str, BorrowedLicense.class);
    }

    public JwsWrapper getJwsWrapper() {
      // Returns null instead of throwing when the stored string no longer parses or has expired,
      // so callers must check for null.
      JwsWrapper wrapper = null;
      try {
        wrapper = new JwsWrapper(licenseString, environment);
      } catch (IntegrationException iex) {
        LOGGER.error("Unable to retrieve the borrowed license", iex);
      } catch (ExpiredJwtException e) {
        LOGGER.error("Credentials are expired: {}",
                e.getMessage());
      }
      return wrapper;
    }

    public ConfigurationResponse getConfigurationResponse() {
      return configurationResponse;
    }

    public String getProductVersion() {
      return this.productVersion;
    }
  }
}
