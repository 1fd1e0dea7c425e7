package com.renlerex.os.integration;

import com.renlerex.os.model.ProductType;
import com.renlerex.smp.Platform;
import com.renlerex.smp.RenlerexProduct;
import com.renlerex.util.extensions.ExtensionInterface;

import java.text.DateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class IntegrationUtils {

    private static final Logger log = LoggerFactory.getLogger(IntegrationUtils.class);
    /**
     * DateFormat is not thread-safe, so each thread gets its own instance. Formatting uses the
     * JVM's default locale and time zone.
     */
    private static final ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>() {
        protected DateFormat createDateFormat() {
            return DateFormat.getDateTimeInstance();
        }
        @Override
        protected DateFormat initialValue() {
            return this.createDateFormat();
        }
    };
    public static final String X509_TYPE = "X.509";

    /**
     * Converts the products of provided SDK to the form used in this module.
     *
     * @param product
     *            SDK product.
     * @return A product type object. Modelviewer pro is used if product is SMV or string was not
     *         recognized.
     */
    public static ProductType convertProductType( RenlerexProduct product ) {
        // Null is treated as SMV. Like any product other than SMC and SMVPro, it falls to the
        // default branch, which logs an error and returns MODELVIEWERPRO.
        if( product == null )
        {
            product = RenlerexProduct.SMV;
        }
        switch( product )
        {
            case SMC:
                return ProductType.MODELCHECKER;
            case SMVPro:
                return ProductType.MODELVIEWERPRO;
            default:
                log.error("Product set incorrectly. Returning to Viewer");
                return ProductType.MODELVIEWERPRO;
        }
    }

    /**
     * Converts the platform provided by SDK to the form used in this module.
     * @param p SDK product platform.
     * @return A platform string. Windows 64 is used if it could not be recognized.
     */
    public static String convertProductPlatform( Platform p )
    {
        // Null maps to Windows64 without logging. Only unlisted platforms log an error.
        if( p == null )
        {
            p = Platform.windows_64;
        }
        switch( p )
        {
            case windows_64:
                return ProductPlatform.WINDOWS_64.toString();
            case windows_32:
                return ProductPlatform.WINDOWS_32.toString();
            case osx:
                return ProductPlatform.MAC.toString();
            default:
                log.error("Incorrect product platform. Using Windows64.");
                return ProductPlatform.WINDOWS_64.toString();
        }
    }

    public static String formatTimeStamp( long timeStamp )
    {
        return dateFormat.get().format(new Date( timeStamp ) );
    }

    /**
     * toString gives the platform string; for example, WINDOWS_64 becomes Windows64.
     */
    enum ProductPlatform
    {
        WINDOWS_64("Windows64"),
        WINDOWS_32("Windows32"),
        MAC("MacOSX");

        private String value;

        ProductPlatform( String value )
        {
            this.value = value;
        }

        @Override
        public String toString()
        {
            return String.valueOf( value );
        }
    }
}
