/*
 * Stand-in for the maker's request security filter: the files of a multipart request are saved to
 * temporary files and listed (UploadedFileItem) in the MULTIPART_FORM_REQUEST attribute. The body
 * is kept, so the framework behind can read the form fields again.
 */
package com.adventnet.iam.security;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class UploadFilter implements Filter
{
    public void init(FilterConfig config)
    {
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
    {
        HttpServletRequest request = (HttpServletRequest) req;
        if (!ServletFileUpload.isMultipartContent(request))
        {
            chain.doFilter(req, res);
            return;
        }
        HttpServletRequest replay = new Replay(request, request.getInputStream().readAllBytes());
        ArrayList<UploadedFileItem> files = new ArrayList<>();
        try
        {
            List<FileItem> items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(replay);
            for (FileItem item : items)
            {
                if (!item.isFormField() && item.getSize() == 0)
                {
                    files.add(new UploadedFileItem(item.getFieldName(), null, null, new IAMSecurityException("EMPTY_FILE", null)));
                }
                else if (!item.isFormField())
                {
                    File file = File.createTempFile("upload", ".tmp");
                    file.deleteOnExit();
                    item.write(file);
                    files.add(new UploadedFileItem(item.getFieldName(), new File(item.getName()).getName(), file, null));
                }
            }
        }
        catch (Exception e)
        {
            files.add(new UploadedFileItem(null, null, null, new IAMSecurityException("UPLOAD_FAILED", e)));
        }
        request.setAttribute("MULTIPART_FORM_REQUEST", files);
        chain.doFilter(replay, res);
    }

    /** The request with its body read again from the start on each getInputStream. */
    private static class Replay extends HttpServletRequestWrapper
    {
        private final byte[] body;

        Replay(HttpServletRequest request, byte[] body)
        {
            super(request);
            this.body = body;
        }

        public ServletInputStream getInputStream()
        {
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            return new ServletInputStream()
            {
                public int read()
                {
                    return in.read();
                }

                public boolean isFinished()
                {
                    return in.available() == 0;
                }

                public boolean isReady()
                {
                    return true;
                }

                public void setReadListener(ReadListener listener)
                {
                }
            };
        }
    }

    public void destroy()
    {
    }
}
