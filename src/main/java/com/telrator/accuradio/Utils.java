package com.telrator.accuradio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils
{
    /**
     * Copies until read returns -1 at end of stream, writing only the bytes actually read. A failed
     * read or write is thrown to the caller.
     */
    public static void CopyStream(InputStream is, OutputStream os) throws IOException
    {
        try
        {
            final int buffer_size = 1024;
            byte[] bytes = new byte[buffer_size];

            while (true) {
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1) break;
                os.write(bytes, 0, count);
            }
        }
        catch(IOException ex) { throw ex; }
    }
}
