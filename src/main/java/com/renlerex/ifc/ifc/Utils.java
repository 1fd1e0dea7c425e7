/*
 * Rejoins a token that a comma tokenizer cut inside parentheses, appending the following tokens
 * with their commas restored until the counts of '(' and ')' match.
 */
package com.renlerex.ifc.ifc;

import java.util.StringTokenizer;

public final class Utils
{
    /** Appends further tokens (comma separated) until the parentheses in the token are balanced. */
    public static String reconst(String token, StringTokenizer tokens)
    {
        boolean notDone;
        int openingCount = 0, closingCount = 0, lastStartIndex, lastEndIndex;

        // Counting resumes after the last position already counted for each bracket, so appended
        // text is counted once. Brackets inside quoted text are counted too.
        lastStartIndex = token.indexOf("(");
        lastEndIndex = token.indexOf(")");
        if (lastStartIndex != -1)
            openingCount = 1;
        if (lastEndIndex != -1)
            closingCount = 1;


        notDone = true;
        while (notDone)
        {
            while (token.indexOf("(", lastStartIndex + 1) != -1)
            {
                lastStartIndex = token.indexOf("(", lastStartIndex + 1);
                openingCount++;
            }
            while (token.indexOf(")", lastEndIndex + 1) != -1)
            {
                lastEndIndex = token.indexOf(")", lastEndIndex + 1);
                closingCount++;
            }
            // Example: "(a" followed by the token "b)" gives "(a,b)". Surplus ')' also pulls in
            // more tokens, and running out of tokens throws NoSuchElementException.
            if (openingCount == closingCount)
            {
                notDone = false;
            }
            else
                token = token + "," + tokens.nextToken();
        }

        return token;
    }
}
