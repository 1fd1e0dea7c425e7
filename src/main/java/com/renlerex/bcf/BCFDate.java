/*
 * Converts between java.util.Date and XMLGregorianCalendar for BCF date fields. A shared
 * DatatypeFactory is created once when the class loads. Parsing goes through the XML lexical form,
 * after repairing offsets written without a colon. Conversion errors are printed, then turned into
 * a null calendar or the current time instead of being thrown.
 */
package com.renlerex.bcf;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class BCFDate {

    /**
     * Stays null if creation fails; in that case parseIso8601Date returns the current time for
     * every input.
     */
    private static DatatypeFactory factory;

    static {
        try {
            factory = DatatypeFactory.newInstance();
        }
        catch (DatatypeConfigurationException e) {
            factory = null;
            e.printStackTrace();
        }

    }
    
    private static Date parseIso8601Date( String date ) throws ParseException {
        // A trailing offset gets a colon before its last two digits, so "T10:00:00+0100" becomes
        // "T10:00:00+01:00", the form newXMLGregorianCalendar accepts. Strings ending in Z, or
        // with no T before the offset, are left unchanged.
        if (!date.endsWith("Z")) {
        	//if last char not z then try adding ':' before last two chars                	
        	if (date.matches(".*T.*[+-]\\d{4}")) {
	        	date = new StringBuilder(date).insert(date.length()-2, ':').toString();
			}
        }

        if (factory != null) {
            XMLGregorianCalendar xmlCal = factory.newXMLGregorianCalendar(date);
            Calendar cal = xmlCal.toGregorianCalendar();
            return cal.getTime();
        }
        return new Date();
    }

    public static XMLGregorianCalendar dateToXMLGregorianCalendar(Date date) {
        XMLGregorianCalendar xgcal = null;
        if (date != null) {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(date);
            try
            {
            	// This path builds its own factory on each call instead of using the shared one; a
            	// failure is caught below and leaves the result null.
            	xgcal = DatatypeFactory.newInstance()
              .newXMLGregorianCalendar(cal);
            	// Remove the fractional seconds
            	xgcal.setFractionalSecond(null);
      	      }
      	      catch (Exception ex) 
      	      {
      	    	  ex.printStackTrace();
      	      }
        }

        return xgcal;
  }
    public static Date XMLGregorianCalendarToDate( XMLGregorianCalendar date ) {
        Date xgcal = null;
        if (date != null) {
        	try
            {
        		// Going through toString lets the offset repair apply; a parse failure gives the
        		// current time, while a null input gives null.
        		xgcal = parseIso8601Date(date.toString());
      	    }
      	    catch( Exception ex) {
      		  ex.printStackTrace();
      		  return new Date();
      	      }      	  
        }

        return xgcal;
    }

}
