package com.renlerex.smp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Consumes a downloaded product. contentLength is -1 when the server does not tell it.
 */
public interface InputStreamHandler
{
    void handle(InputStream inputStream, int contentLength, String productId) throws IOException;
}
