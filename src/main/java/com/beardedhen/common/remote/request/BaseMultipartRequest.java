/*
 * Models a multipart/form-data request as an ordered list of parts added before sending. Each part
 * supplies its form name, an optional file name, a content type, and writes its own bytes to a
 * stream that the caller provides. JsonPart writes a string encoded as UTF-8, and FilePart streams
 * a file from disk. The sender reads getParts() to build the body and never uses the payload.
 */
package com.beardedhen.common.remote.request;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A request sent as multipart/form-data. The body is made of its parts only; the payload is not
 * sent.
 */
public abstract class BaseMultipartRequest extends BaseRequest
{
    /**
     * Parts are kept in the order they are added, and that order is the order getParts() returns
     * them in.
     */
    private final List<Part> parts = new ArrayList<Part>();

    public BaseMultipartRequest(String host)
    {
        super(host);
    }

    public void addPart(Part part)
    {
        parts.add(part);
    }

    /**
     * Returns the live list, not a copy, so changes a caller makes to it change the parts this
     * request holds.
     */
    public List<Part> getParts()
    {
        return parts;
    }

    /**
     * One part of the body: its form name, an optional file name, its content type and bytes.
     */
    public abstract static class Part
    {
        private final String name;

        protected Part(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        public abstract String getFileName();

        public abstract String getContentType();

        public abstract void writeContent(OutputStream out) throws IOException;
    }

    /**
     * A JSON string sent as a form field with no file name, so it is not treated as a file upload.
     */
    public static class JsonPart extends Part
    {
        private final String json;

        public JsonPart(String json, String name)
        {
            super(name);
            this.json = json;
        }

        @Override
        public String getFileName()
        {
            return null;
        }

        @Override
        public String getContentType()
        {
            return "application/json; charset=UTF-8";
        }

        @Override
        public void writeContent(OutputStream out) throws IOException
        {
            // The string is encoded as UTF-8 to match the charset declared by getContentType().
            out.write(json.getBytes("UTF-8"));
        }
    }

    /**
     * A file sent under its own file name with the content type the caller gives. The file is only
     * read when writeContent runs, so it must still exist at that point.
     */
    public static class FilePart extends Part
    {
        private final File file;
        private final String mimeType;

        public FilePart(File file, String mimeType, String name)
        {
            super(name);
            this.file = file;
            this.mimeType = mimeType;
        }

        @Override
        public String getFileName()
        {
            return file.getName();
        }

        @Override
        public String getContentType()
        {
            return mimeType;
        }

        @Override
        public void writeContent(OutputStream out) throws IOException
        {
            // The file is opened fresh on each call, so the same part can be written more than
            // once.
            InputStream in = new FileInputStream(file);
            try
            {
                byte[] buffer = new byte[8192];
                int read;
                // Copies the file in 8 KB chunks until read returns -1, so a large file is never
                // held in memory all at once.
                while ((read = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, read);
                }
            }
            finally
            {
                // Only the file stream is closed here. The output stream belongs to the caller and
                // stays open for the parts that follow.
                in.close();
            }
        }
    }
}
