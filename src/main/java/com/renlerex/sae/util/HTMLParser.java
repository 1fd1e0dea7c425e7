package com.renlerex.sae.util;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * This class implements a parser that extracts the text content of HTML data.
 */
@ExtensionInterface
public class HTMLParser extends HTMLEditorKit.ParserCallback {

    /**
     * Filled completely by the constructor.
     */
    StringBuilder text;

    /**
     * Using a constructor to set up the parser
     *
     * @param htmlString A String representation of the html data
     */
    public HTMLParser(String htmlString) {
        // A null string makes StringReader throw NullPointerException.
        parseInput(new StringReader(htmlString));

    }

    /**
     * Method to parse the string representation of the HTML data
     *
     * @param in A Reader used to read the parsed HTML data
     */
    private void parseInput(Reader in) {
        text = new StringBuilder();
        ParserDelegator delegator = new ParserDelegator();
        try {
            // true makes the parser ignore any charset declared in the HTML, because the Reader
            // already supplies characters.
            delegator.parse(in, this, true);
        } catch (IOException e) {
            // On an I/O error, text keeps whatever was collected up to that point.
            e.printStackTrace();
        }
    }


    @Override
    public void handleText(char[] data, int pos) {
        // Text chunks are joined with no separator, so "<p>a</p><p>b</p>" gives "ab".
        text.append(data);
    }

    /**
     * Method to retrieve the parsed text
     *
     * @return The parsed HTML data without tags
     */
    public String getText() {
        return text.toString();

    }


}
