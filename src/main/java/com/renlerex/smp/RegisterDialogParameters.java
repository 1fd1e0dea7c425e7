/*
 * Carries which login dialog to show and, optionally, the login page URL and the fallback and
 * error HTML it uses; BackendIntegration.getRegisterDialogParameters hands it out. Absent values
 * are stored as empty Optionals, and each getter turns them back into null after logging an error.
 */
package com.renlerex.smp;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class RegisterDialogParameters
{
    private static final Logger logger = LoggerFactory.getLogger(RegisterDialogParameters.class);

    private final RegisterDialogType type;
    private final Optional<String> loginUiUrl;
    private final Optional<String> fallBackHtml;
    private final Optional<String> errorHtml;


    public RegisterDialogParameters(final RegisterDialogType type)
    {
        // Leaves all three resources empty, so every getter later logs an error and returns null.
        this(type, null, null, null);
    }


    public RegisterDialogParameters(final RegisterDialogType type,
                                    final String loginUiUrl,
                                    final String fallBackHtml,
                                    final String errorHtml)
    {
        this.type = type;
        // ofNullable maps null to empty, so a null argument is accepted here and only reported
        // when it is read.
        this.loginUiUrl = Optional.ofNullable(loginUiUrl);
        this.fallBackHtml = Optional.ofNullable(fallBackHtml);
        this.errorHtml = Optional.ofNullable(errorHtml);
    }


    public RegisterDialogType getType()
    {
        return type;
    }


    public String getLoginUiUrl()
    {
        if (!loginUiUrl.isPresent()) {
            logger.error("Log in Url can not be retrieved");
            return null;
        }
        return loginUiUrl.get();
    }


    public String getFallBackHtml()
    {
        if (!fallBackHtml.isPresent()) {
            logger.error("FallBack Html resource can not be retrieved");
            return null;
        }
        return fallBackHtml.get();
    }


    public String getErrorHtml()
    {
        if (!errorHtml.isPresent()) {
            logger.error("Error Html resource can not be retrieved");
            return null;
        }
        return errorHtml.get();
    }
}
