package com.evtator.support.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Logger;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Utility class to support http servlet implementation. It contains constants of standard header fields, logic to handle
 * conditional requests, byte range requests or content negotiation and it helps to send the payload efficiently.
 */
public class HttpServletUtil {

    // request and response headers
    /**
     * Length of response in bytes.
     */
    public static final String HEADER_CONTENT_LENGTH = "Content-Length";
    /**
     * Content type of response or payload.
     */
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * A set of headers that modify the representation if they match the same header of a request.
     */
    public static final String HEADER_VARY = "Vary";
    /**
     * The encodings supports by client, e.g. "gzip, deflate".
     */
    public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    /**
     * The encoding used for the payload, e.g. "gzip" or "deflate".
     */
    public static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
    /**
     * The header contains credential information.
     */
    public static final String HEADER_AUTHORIZATION = "Authorization";
    /**
     * The header informs about required authentication.
     */
    public static final String HEADER_WWW_AUTHENTICATE = "WWW-Authenticate";
    /**
     * Authority defined by hostname and optional port.
     */
    public static final String HEADER_HOST = "Host";
    /**
     * The origin for a CORS request. Contains protocol and host (and optional port).
     */
    public static final String HEADER_ORIGIN = "Origin";

    public static final String ENCODING_GZIP = "gzip";
    public static final String ENCODING_DEFLATE = "deflate";

    /**
     * Date and time of last modification of resource.
     */
    public static final String HEADER_LAST_MODIFIED = "Last-Modified";

    /**
     * Checks if resource modified after the given date.. HTTP-header format
     */
    public static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";

    public static final String HEADER_E_TAG = "ETag";

    public static final String HEADER_IF_NONE_MATCH = "If-None-Match";

    public static final String HEADER_CONTENT_RANGE = "Content-Range";

    public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";

    public static final String HEADER_ACCEPT_RANGES = "Accept-Ranges";
    public static final String HEADER_REQUEST_RANGE = "Request-Range";
    public static final String HEADER_RANGE = "Range";

    public static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";

    /**
     * Type of Content-Disposition.
     */
    public enum CONTENT_DISPOSITION_TYPE {
        INLINE, ATTACHMENT
    };

    /** Default mimetype if none given */
    public static String DEFAULT_MIMETYPE = "application/x-unknown";

    /**
     * Auth method for NTLM: Negotiate.
     */
    public static final String AUTH_METHOD_NTLM_NEGOTIATE = "Negotiate";

    /** Block size while streaming the file contents */
    public static final int STREAM_BLOCK_SIZE = 16 * 1024;
    /** Token attribute within the authorization headers */
    public static final String TOKEN_ATTRIBUTE = "Bearer";

    /**
     * Parses the token from headerValue, depending on http auth the value is compared to TOKEN_ATTRIBUTE and replaced.
     * @param headerValue header value to parse
     * @return token or null if it cannot be parsed
     */
    public static String extractToken(String headerValue) { //NOPMD
        // Case-sensitive prefix with exactly one space: "Bearer abc" gives "abc". "bearer abc" or
        // a bare "Bearer" gives null. The rest is not trimmed, so "Bearer  abc" gives " abc".
        String token = null;
        if (headerValue != null && headerValue.startsWith(TOKEN_ATTRIBUTE + " ")) {
            token = headerValue.substring(TOKEN_ATTRIBUTE.length() + 1);
        }
        return token;
    }

    protected static Logger logger = Logger.getLogger(HttpServletUtil.class.getName());
    
    /** The maximum age in seconds for Cache-Control header (default value) */
    private static final int MAX_AGE_SECONDS = 1800;

    /** Characters that require a parameter value to be written as quoted-string */
    private static final String TSPECIALS = "()<>@,;:\\\"/[]?=";

    /**
     * Creates a object to collect information of the response.
     * @param request request object.
     * @param response response object.
     * @return the response data object. It can be used to collect the data. With send() the payload is send.
     */
    public static ResponseData createResponseData(HttpServletRequest request, HttpServletResponse response) {
        return new ResponseData(request, response);
    }

    /**
     * Parse a header field to a list of header elements.
     * @param header the header field value to parse.
     * @return the header data elements of the header fields.
     */
    public static ElementList parseHeaderElements(String header) {
        return ElementParser.parse(header);
    }

    /**
     * Returns servlet path of the current request. It is necessary to use getRequestURI in servlet implementation to
     * support UTF-8 file names, as getServletPath decodes these characters. We do not want to change
     * {@link HttpServletRequest#getServletPath()} but provide a function to get the encoded servlet path.
     * 
     * @param request the current request.
     * @return the request URI without the context path, still encoded.
     */
    public static String getServletPathEncoded(HttpServletRequest request) {
        // E.g. context "/app" and URI "/app/a%20b" give "/a%20b". With the root context the URI is
        // returned unchanged.
        if (!request.getContextPath().isEmpty() && request.getRequestURI().startsWith(request.getContextPath())) {
            return request.getRequestURI().substring(request.getContextPath().length());
        }
        return request.getRequestURI();
    }

    /**
     * Object that collects information of response.
     */
    public static class ResponseData {
        // input and context objects
        private HttpServletRequest request = null;
        private HttpServletResponse response = null;
        // response content
        private File file = null;
        private InputStream inputStream = null;
        /**
         * -1 means unknown. Compression also resets it to -1.
         */
        private long contentLength = -1;
        private String contentType = DEFAULT_MIMETYPE;
        private String charset = null;
        /**
         * -1 means no Last-Modified header and no If-Modified-Since check.
         */
        private long lastModified = -1;
        /**
         * -1, the default, means not cacheable.
         */
        private long cacheAge = -1;
        private CONTENT_DISPOSITION_TYPE contentDispositionType = null;
        private String contentDispositionFileName = null;

        // Compressible MIME types
        private static final Set<String> COMPRESSABLE = new HashSet<String>();
        static {
            COMPRESSABLE.add("application/javascript");
            COMPRESSABLE.add("application/json");
        }

        private byte[] eTag = null;

        /**
         * Create the response data object.
         * @param request request object with input data.
         * @param response the response object used to write the response.
         */
        public ResponseData(HttpServletRequest request, HttpServletResponse response) {
            this.request = request;
            this.response = response;
        }

        /**
         * Set a file that is sent to the client.
         * @param file file to send.
         * @return this.
         */
        public ResponseData setFile(File file) {
            this.file = file;
            return this;
        }

        /**
         * Set an input stream which is sent to the client.
         * @param inputStream inputStream to send. Closed after it is sent.
         * @return this.
         */
        public ResponseData setInputStream(InputStream inputStream) {
            this.inputStream = inputStream;
            return this;
        }

        /**
         * Set the content length.
         * @param contentLength length of payload. Let -1 if no length is set. If not set, and not contentated, the
         *        transfer is chunked - reducing efficiency.
         * @return this.
         */
        public ResponseData setContentLength(long contentLength) {
            this.contentLength = contentLength;
            return this;
        }

        /**
         * Set the content type.
         * @param contentType String of mime type
         * @return this.
         */
        public ResponseData setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * Set the content-disposition, without a predefined file name.
         * @param type type of content disposition.
         * @return this.
         */
        public ResponseData setContentDisposition(CONTENT_DISPOSITION_TYPE type) {
            this.contentDispositionType = type;
            this.contentDispositionFileName = null;
            return this;
        }

        /**
         * Set the content-disposition.
         * @param type type of content disposition.
         * @param fileName filename to set in content-disposition field.
         * @return this.
         */
        public ResponseData setContentDisposition(CONTENT_DISPOSITION_TYPE type, String fileName) {
            this.contentDispositionType = type;
            this.contentDispositionFileName = fileName;
            return this;
        }
        /**
         * Charset of payload.
         * @param charset charset of payload.
         * @return this.
         */
        public ResponseData setCharset(String charset) {
            this.charset = charset;
            return this;
        }

        /**
         * Set last modification time of payload.
         * @param lastModified Date when the payload is last modified.
         * @return this.
         */
        public ResponseData setLastModified(long lastModified) {
            // HTTP dates carry whole seconds only, so the value is truncated to what
            // If-Modified-Since can echo back, e.g. 12345 becomes 12000. Without this a stored
            // 12345 would always be greater than a returned 12000, and no 304 would ever be sent.
            this.lastModified = (lastModified / 1000) * 1000; // cut off ms
            return this;
        }

        /**
         * Let the payload be cacheable with max age of a year.
         * @return this.
         */
        public ResponseData setCacheable() {
            // Still subject to the configured cap, so with defaults the result is 1800 s, not a
            // year.
            setCacheable(31536000000L); // a year in ms
            return this;
        }

        /**
         * Let the payload be cacheable with max age given in ms.
         * @param maxAge age of cacheability in ms.
         * @return this.
         */
        public ResponseData setCacheable(long maxAge) {
            // Zero or negative makes send() emit the no-store headers.
            if (maxAge <= 0) {
                // not-cacheable
                cacheAge = -1;
            } else {
                // The cap is in seconds from the system property, default 1800, so it is 1,800,000
                // ms. A longer request is cut to that, e.g. setCacheable() yields max-age=1800.
                maxAge = Math.min(maxAge, getConfiguredMaxAgeSecondsOrDefault() * 1000);
                cacheAge = (maxAge / 1000) * 1000; // cut off ms
            }
            return this;
        }

        /**
         * Gets the maximum age in seconds for cache-control headers which have been configured or the default value.
         * @return configured max age or default value if parsing fails or non set.
         */
        @SuppressWarnings("boxing")
        private long getConfiguredMaxAgeSecondsOrDefault() {
            try {
                // The property is read on every call. Any failure to read or parse it logs a
                // warning and falls back to MAX_AGE_SECONDS.
                return Long.parseLong(System.getProperty("com.evtator.rest.cache-control.max-age-seconds", String.valueOf(MAX_AGE_SECONDS)));
            } catch (Throwable e) { //NOPMD
                logger.warning("Unable to read or parse property com.evtator.rest.cache-control.max-age-seconds: " + e);
            }
            return MAX_AGE_SECONDS;
        }

        /**
         * Sends the payload to the client.
         * @throws IOException write payload to output stream failed.
         */
        public void send() throws IOException {
            // check file, input stream
            if (file != null) {
                // A file takes precedence over a stream given to setInputStream. It is opened
                // before the try, so a failure to open throws before any header is written and
                // before the finally block.
                inputStream = new FileInputStream(file);
            }
            try {
                // set header options
                if (cacheAge <= 0) {
                    response.addHeader("Cache-Control", "no-store, max-age=0");
                    response.addHeader("Pragma", "no-cache");
                    response.setDateHeader("Expires", 0);
                } else {
                    response.addHeader("Cache-Control", "private, must-revalidate, max-age=" + cacheAge / 1000);
                    response.setDateHeader("Expires", System.currentTimeMillis() + cacheAge);
                }

                // The ETag check runs first. When an ETag is set, Last-Modified is neither checked
                // nor sent.
                if (eTag != null) {
                    String eTagHc = "\"" + ResponseData.toStringRep(eTag) + "\"";
                    String h = request.getHeader(HEADER_IF_NONE_MATCH);
                    if(eTagHc.equals(h) || ("W/" + eTagHc).equals(h)) { // support for weak cache validator,
                                                                        // so bogus clients are also
                                                                        // capable to use etags for conditional GETs
                        response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                        return;
                    }
                    // The tag is always sent weak, so a client that echoes it back sends the "W/"
                    // form, which the check above accepts.
                    response.setHeader(HEADER_E_TAG, "W/" + eTagHc);
                }

                if (eTag == null && lastModified > -1) {
                    long ims = request.getDateHeader(HEADER_IF_MODIFIED_SINCE);
                    // getDateHeader returns -1 when the header is absent, so a missing
                    // If-Modified-Since never matches: lastModified is at least 0 here. A value
                    // that cannot be parsed as a date makes getDateHeader throw
                    // IllegalArgumentException.
                    if (lastModified <= ims) {
                        response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                        return;
                    }

                    response.setDateHeader(HEADER_LAST_MODIFIED, lastModified);
                }
                // an empty list of Range headers is treated as no range request
                OutputStream out = null;
                Enumeration<String> reqRanges = request.getHeaders(HEADER_RANGE);
                // An empty enumeration is treated like no Range header at all, so the full body is
                // sent.
                if (reqRanges != null && !reqRanges.hasMoreElements()) {
                    reqRanges = null;
                }
                response.setHeader(HEADER_ACCEPT_RANGES, "bytes");

                try {
                    out = response.getOutputStream();
                } catch(IOException ex1) {
                    // If no output stream can be obtained, nothing is written and send returns
                    // normally.
                    return;
                }

                try {
                    // no range header field
                    if (reqRanges == null) {

                        // add gzip or deflate encoding for compressible content if accepted by the client
                        if (contentType.startsWith("text/") || COMPRESSABLE.contains(contentType)) {
                            // Vary is added whenever the type is compressible, even if this client
                            // gets no encoding, so shared caches keep compressed and plain
                            // variants apart.
                            response.addHeader(HEADER_VARY, HEADER_ACCEPT_ENCODING);
                            String acceptEncoding = request.getHeader(HEADER_ACCEPT_ENCODING);
                            if (acceptEncoding != null) {
                                // A malformed Accept-Encoding makes the parser throw a
                                // RuntimeException, which leaves send().
                                ElementList el = parseHeaderElements(acceptEncoding);
                                String encoding = null;
                                // Matching is exact and case-sensitive. gzip is preferred when
                                // both are listed.
                                Element gzip = el.getElement(ENCODING_GZIP);
                                Element deflate = el.getElement(ENCODING_DEFLATE);
                                if (gzip != null && gzip.getQuality() > 0) {
                                    encoding = ENCODING_GZIP;
                                    out = new GZIPOutputStream(out);
                                } else if (deflate != null && deflate.getQuality() > 0) {
                                    encoding = ENCODING_DEFLATE;
                                    out = new DeflaterOutputStream(out);
                                }
                                if (encoding != null) {
                                    response.setHeader(HEADER_CONTENT_ENCODING, encoding);
                                    // The compressed size is not known in advance, so
                                    // Content-Length is left out; writeHeaders skips -1.
                                    contentLength = -1;
                                }
                            }
                        }
                        writeHeaders(response, contentLength, contentType, charset, contentDispositionType, contentDispositionFileName);
                        // A contentLength of -1 streams until the input ends.
                        writeTo(this.inputStream, out, 0, contentLength);
                    } else {
                        List<InclusiveByteRange> ranges = InclusiveByteRange.satisfiableRanges(reqRanges, contentLength);
                        // if request specifies ranges but none of them are satisfiable
                        if (ranges == null || ranges.size() == 0) {
                            writeHeaders(response, contentLength, contentType, charset, contentDispositionType, contentDispositionFileName);
                            response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                            response.setHeader(HEADER_CONTENT_RANGE, InclusiveByteRange.to416HeaderRangeString(contentLength));
                            writeTo(this.inputStream, out, 0, contentLength);
                            return;
                        }
                        // this is the one and only range
                        if (ranges.size() == 1) {
                            InclusiveByteRange singleSatisfiableRange = ranges.get(0);
                            // E.g. "100-199" of 2000 bytes gives 100 bytes starting at offset 100.
                            long singleLength = singleSatisfiableRange.getSize(contentLength);
                            writeHeaders(response, singleLength, contentType, charset, contentDispositionType, contentDispositionFileName);
                            response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                            // Content-Range: bytes 100-199/2000 is byte range 100-199 of a 2000 byte file.
                            // Content-Range: bytes 1000-1999/2000 is byte range 1000-1999 of a 2000 byte file.
                            response.setHeader(HEADER_CONTENT_RANGE, singleSatisfiableRange.toHeaderRangeString(contentLength));
                            writeTo(this.inputStream, out, singleSatisfiableRange.getFirst(contentLength), singleLength);
                            return;
                        }
                        // there are multiple request ranges; a stream is read once, so its parts
                        // go out in ascending order, and overlapping parts get the whole body
                        if (file == null) {
                            final long size = contentLength;
                            ranges.sort((a, b) -> Long.compare(a.getFirst(size), b.getFirst(size)));
                            for (int i = 1; i < ranges.size(); i++) {
                                if (ranges.get(i).getFirst(size) <= ranges.get(i - 1).getLast(size)) {
                                    writeHeaders(response, contentLength, contentType, charset, contentDispositionType, contentDispositionFileName);
                                    writeTo(this.inputStream, out, 0, contentLength);
                                    return;
                                }
                            }
                        }
                        writeHeaders(response, -1, contentType, charset, contentDispositionType, contentDispositionFileName);
                        MultiPartOutputStream multi = new MultiPartOutputStream(out);
                        out = multi;
                        response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                        String ctp;
                        // The "x-" multipart type is used when the request carries a Request-Range
                        // header.
                        if (request.getHeader(HEADER_REQUEST_RANGE) != null) {
                            ctp = "multipart/x-byteranges; boundary=";
                        } else {
                            ctp = "multipart/byteranges; boundary=";
                        }
                        response.setContentType(ctp + multi.getBoundary());
                        int length = 0;
                        String[] header = new String[ranges.size()];
                        for (int i = 0; i < ranges.size(); i++) {
                            InclusiveByteRange ibr = ranges.get(i);
                            header[i] = ibr.toHeaderRangeString(contentLength);
                            // Add in the size of the header + CRLFs.
                            length += (i > 0 ? 2 : 0) + 2 + multi.getBoundary().length() + 2 + HEADER_CONTENT_TYPE.length() + 2 + contentType.length() + 2
                                    + HEADER_CONTENT_RANGE.length() + 2 + header[i].length() + 2 + 2 + (ibr.getLast(contentLength) - ibr.getFirst(contentLength)) + 1;
                        }
                        // End boundary is dashdash + boundary + dashdash + crlf
                        length += 4 + multi.getBoundary().length() + 2 + 2;
                        // The end term covers the CRLF after the last body, "--" + boundary + "--"
                        // and a final CRLF, as written by MultiPartOutputStream.close(). Counting
                        // chars as bytes holds because every header string is encoded as
                        // ISO-8859-1, one byte per char.
                        response.setContentLength(length);

                        long position = 0;
                        for (int i = 0; i < ranges.size(); i++) {
                            InclusiveByteRange ibr = ranges.get(i);
                            try {
                                multi.startPart(contentType, new String[] {HEADER_CONTENT_RANGE + ": " + header[i]});
                            } catch (IOException ex) {
                                // If a part header cannot be written, the remaining parts are
                                // dropped. The finally block still closes the stream.
                                break;
                            }
                            long start = ibr.getFirst(contentLength);
                            long size = ibr.getSize(contentLength);
                            // A file is read anew for each part; a stream is read on from the end
                            // of the previous part, its ranges sorted above.
                            if (file != null) {
                                writeTo(new FileInputStream(file), multi, start, size);
                            } else {
                                IOUtils.skip(this.inputStream, start - position);
                                copy(this.inputStream, multi, size);
                                position = start + size;
                            }
                        }
                        return;
                    }
                } finally {
                    try {
                        // Closing out also writes the gzip or deflate trailer or the multipart
                        // closing delimiter, so it must run only after the whole body is written.
                        out.close();
                    } catch(IOException e) {
                        // client aborted request
                    }
                }
            } finally {
                // Runs on every path, including the 304 returns and the early return when no
                // output stream is available.
                inputStream.close();
            }
        }

        /**
         * Write the eTag as hex string.
         * @param eTag BLOB to string representation.
         * @return string rep
         */
        public static String toStringRep(byte[] eTag) {
            String eTagHc = "";
            for(int i = 0; i < eTag.length; i++) {
                // The & 0xF masks the sign extension of negative bytes. Two lowercase hex digits
                // per byte, e.g. {0x0A, (byte) 0xFF} gives "0aff".
                eTagHc += Character.forDigit((eTag[i] >> 4) & 0xF, 16);
                eTagHc += Character.forDigit((eTag[i] & 0xF), 16);
            }
            return eTagHc;
        }

        /**
         * Writes known content information in headers.
         * @param response the response to write the headers to
         * @param contentLength length of the payload, -1 if unknown
         * @param mimetype mime type of the payload
         * @param charset charset of the payload, may be null
         * @param contentDispositionType type of content disposition, may be null
         * @param contentDispositionFileName file name for the content disposition, may be null
         */
        private static void writeHeaders(HttpServletResponse response, long contentLength, String mimetype, String charset, CONTENT_DISPOSITION_TYPE contentDispositionType, String contentDispositionFileName) {
            if (contentLength > -1) {
                response.setHeader(HEADER_CONTENT_LENGTH, "" + contentLength);
            }
            if (mimetype != null) {
                // E.g. "text/html;charset=UTF-8". Without a charset only the mime type is set.
                response.setContentType(mimetype + (charset == null ? "" : ";charset=" + charset));
            }
            if (contentDispositionType != null) {
                StringBuilder val = new StringBuilder();
                switch (contentDispositionType) {
                case ATTACHMENT:
                    val.append("attachment");
                    break;
                case INLINE:
                    val.append("inline");
                    break;
                default:
                    // ignore
                }
                // E.g. attachment;filename=report.pdf, or attachment;filename="my file.pdf" when
                // the name needs quoting.
                if (contentDispositionFileName != null) {
                    val.append(';');
                    writeParameter(val, "filename", contentDispositionFileName);
                }
                response.setHeader(HEADER_CONTENT_DISPOSITION, val.toString());
            }
            response.setHeader(HEADER_ACCEPT_RANGES, "bytes");
        }

        /**
         * write the byte range from the file to the output stream
         * @param in the stream to read from
         * @param out the stream to write to
         * @param start where to start
         * @param count How many bytes to copy
         * @throws IOException
         */
        private static void writeTo(InputStream in, OutputStream out, long start, long count) throws IOException {
            // Closes the input stream when done, whether copying succeeds or fails.
            try {
                IOUtils.skip(in, start);
                copy(in, out, count);
            } finally {
                in.close();
            }
        }

        /**
         * stream to output stream.
         * @param in the in stream.
         * @param out the out stream.
         * @param byteCount how many bytes to stream, negative to stream everything.
         * @throws IOException any exception
         */
        private static void copy(InputStream in, OutputStream out, long byteCount) throws IOException {
            byte[] buffer = new byte[STREAM_BLOCK_SIZE];
            int len = STREAM_BLOCK_SIZE;
            if (byteCount >= 0) {
                while (byteCount > 0) {
                    // A read never asks for more than the remaining count, so at most byteCount
                    // bytes are written.
                    if (byteCount < STREAM_BLOCK_SIZE) {
                        len = in.read(buffer, 0, (int)byteCount);
                    } else {
                        len = in.read(buffer, 0, STREAM_BLOCK_SIZE);
                    }
                    // Input ending early stops the copy without an error. The body is then shorter
                    // than any announced length.
                    if (len == -1) {
                        break;
                    }
                    byteCount -= len;

                    // A failed write, e.g. when the client has gone away, ends the copy silently
                    // instead of throwing.
                    try {
                        out.write(buffer, 0, len);
                    } catch (IOException ex) {
                        break;
                    }
                }
            } else {
                while (true) {
                    len = in.read(buffer, 0, STREAM_BLOCK_SIZE);
                    if (len < 0) {
                        break;
                    }
                    try {
                        out.write(buffer, 0, len);
                    } catch (IOException ex) {
                        break;
                    }
                }
            }
        }

        /**
         * Sets the eTag for the payload.
         * @param eTag hash key of the payload.
         * @return this.
         */
        public ResponseData setETag(byte[] eTag) {
            this.eTag = eTag;
            return this;
        }
    }

    /**
     * Simple class representing a single byte span from a header string.
     */
    private static class InclusiveByteRange {
        /**
         * first -1 marks a suffix range, in which last holds the byte count. last -1 marks an
         * open-ended range. Both are resolved against the content size by the getters.
         */
        long first = 0;
        long last = 0;

        /**
         * Creates a range with starting and ending offset. In the byte-range-spec, the last-byte-pos value MUST be
         * greater than or equal to the first-byte-pos in that byte-range-spec, or the byte- range-spec is syntactically
         * invalid. The recipient of a byte-range-set that includes one or more syntactically invalid byte-range-spec
         * values MUST ignore the header field that includes that byte-range-set.
         * 
         * @param first where the range starts
         * @param last where the range ends
         */
        public InclusiveByteRange(long first, long last) {
            this.first = first;
            this.last = last;
        }

        /**
         * Retrieves a list of satisfiable ranges from ranges as list. An unparsable header field will be ignored.
         * @param headers header values to parse.
         * @param size file size.
         * @return list of parsed ranges.
         */
        public static List<InclusiveByteRange> satisfiableRanges(Enumeration<String> headers, long size) {
            List<InclusiveByteRange> satRanges = new ArrayList<InclusiveByteRange>();
            while (headers.hasMoreElements()) {
                String header = headers.nextElement();
                // Splitting on '=' and ',' turns "bytes=0-99,200-299" into "bytes", "0-99" and
                // "200-299". The unit token "bytes" is skipped below.
                StringTokenizer tok = new StringTokenizer(header, "=,", false);
                String t = null;
                try {
                    while (tok.hasMoreTokens()) {
                        try {
                            t = tok.nextToken().trim();
                            long first = -1, last = -1;
                            int d = t.indexOf('-');

                            // A token without '-' or with a second '-' (e.g. "1-2-3") stops
                            // parsing of this header value. Ranges already collected from it are
                            // kept.
                            if (d < 0 || t.indexOf("-", d + 1) >= 0) {
                                if ("bytes".equals(t)) {
                                    continue;
                                }

                                logger.warning("Bad range format: {} :" + t);
                                break;
                            }

                            // Leading '-' is a suffix range: "-500" means the last 500 bytes.
                            // first stays -1 and last holds the count. A bare "-" is skipped.
                            if (d == 0) {
                                if (d + 1 >= t.length()) {
                                    logger.warning("Bad range format: {} :" + t);
                                    continue;
                                }
                                last = Long.parseLong(t.substring(d + 1).trim());
                            } else if (d + 1 < t.length()) {
                                first = Long.parseLong(t.substring(0, d).trim());
                                last = Long.parseLong(t.substring(d + 1).trim());
                            } else {
                                // Open-ended "500-": last stays -1, and getLast maps it to size -
                                // 1.
                                first = Long.parseLong(t.substring(0, d).trim());
                            }

                            // A reversed range such as "200-100" stops this header value. Earlier
                            // ranges from it are kept.
                            if ((first == -1 && last == -1) || (first != -1 && last != -1 && first > last)) {
                                break;
                            }

                            // Only ranges starting inside the content are kept, e.g. with size
                            // 2000, "2000-2100" is dropped. Suffix ranges have first -1 and always
                            // pass.
                            if (first < size) {
                                InclusiveByteRange range = new InclusiveByteRange(first, last);
                                satRanges.add(range);
                            }
                        } catch (NumberFormatException e) {
                            logger.warning("Bad range format: {} :" + t);
                        }
                    }
                } catch (Exception e) {
                    logger.warning("Bad range format: {} :" + t);
                }
            }
            return satRanges;
        }

        public long getFirst(long size) {
            // Suffix range against size 2000: "-500" gives 1500..1999, size 500. "-5000" starts at
            // 0, so the whole content is returned.
            if (this.first < 0) {
                long tf = size - this.last;
                if (tf < 0) {
                    tf = 0;
                }
                return tf;
            }
            return this.first;
        }

        public long getLast(long size) {
            if (this.first < 0) {
                return size - 1;
            }
            // An open or too large end is clamped: "1000-4999" with size 2000 ends at 1999.
            // "100-199" keeps 199, giving getSize 100.
            if (this.last < 0 || this.last >= size) {
                return size - 1;
            }
            return this.last;
        }

        public long getSize(long size) {
            return this.getLast(size) - this.getFirst(size) + 1;
        }

        /**
         * E.g. "bytes 100-199/2000".
         */
        public String toHeaderRangeString(long size) {
            StringBuilder sb = new StringBuilder(40);
            sb.append("bytes ");
            sb.append(this.getFirst(size));
            sb.append('-');
            sb.append(this.getLast(size));
            sb.append('/');
            sb.append(size);
            return sb.toString();
        }

        public static String to416HeaderRangeString(long size) {
            StringBuilder sb = new StringBuilder(40);
            sb.append("bytes */");
            sb.append(size);
            return sb.toString();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(60);
            sb.append(Long.toString(this.first));
            sb.append(':');
            sb.append(Long.toString(this.last));
            return sb.toString();
        }
    }

    /**
     * Multipart mime encoder for byte range response.
     */
    private static class MultiPartOutputStream extends FilterOutputStream {

        private static String ISO_8859_1 = "ISO8859_1";
        private static byte[] CRLF, DASHDASH;
        static {
            try {
                CRLF = ("\r\n").getBytes(ISO_8859_1);
                DASHDASH = ("--").getBytes(ISO_8859_1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private String boundary;
        private byte[] boundaryBytes;
        private boolean inPart = false;

        public MultiPartOutputStream(OutputStream out) throws IOException {
            super(out);
            // The boundary is "evtator", then the identity hash in decimal, then the current time
            // in base 36. getBoundary must return this same string for the Content-Type header and
            // the length count.
            boundary = "evtator" + System.identityHashCode(this) + Long.toString(System.currentTimeMillis(), 36);
            // ISO-8859-1 maps each char to exactly one byte, which the Content-Length computed in
            // send() relies on.
            boundaryBytes = boundary.getBytes(ISO_8859_1);
            inPart = false;
        }

        @Override
        public void close() throws IOException {
            // Same rule for the last part, followed by the closing "--boundary--" line.
            if (inPart) {
                out.write(CRLF);
            }
            out.write(DASHDASH);
            out.write(boundaryBytes);
            out.write(DASHDASH);
            out.write(CRLF);
            inPart = false;
            // Also flushes and closes the wrapped response stream.
            super.close();
        }

        public String getBoundary() {
            return boundary;
        }

        public void startPart(String contentType, String[] headers) throws IOException {
            // The CRLF before a new delimiter ends the previous part's body, which is written
            // straight to the stream between startPart calls.
            if (inPart) {
                out.write(CRLF);
            }
            inPart = true;
            out.write(DASHDASH);
            out.write(boundaryBytes);
            out.write(CRLF);
            // NOTE: contentType can be NULL
            out.write(("Content-Type: " + contentType).getBytes(ISO_8859_1));
            out.write(CRLF);
            for (int i = 0; headers != null && i < headers.length; i++) {
                out.write(headers[i].getBytes(ISO_8859_1));
                out.write(CRLF);
            }
            out.write(CRLF);
        }
    }

    /************************************************************************ classes for Header Parsing ****
     */

    /**
     * List of parsed header elements data.
     */
    public static class ElementList implements Iterable<Element> {
        List<Element> elements = new ArrayList<Element>();

        @Override
        public Iterator<Element> iterator() {
            return elements.iterator();
        }

        /**
         * Get element from value.
         * @param value get parsed header element.
         * @return null if no value in the list of elements.
         */
        public Element getElement(String value) {
            // Exact, case-sensitive match on the value. The first match wins.
            for (Element element : elements) {
                if (value.equals(element.value)) {
                    return element;
                }
            }
            return null;
        }

        /**
         * Get the best element by the q parameter (quality in range 0..1).
         * @param values possible values.
         * @return the best element. null if no element exists or if q=0.0.
         */
        public Element getBestElement(Collection<String> values) {
            // q=0 means not acceptable, so a best candidate with quality 0 or less yields null.
            Element candidate = null;
            for (Element element : elements) {
                if (values.contains(element.value)) {
                    // if none exists or best rated is smaller then current
                    if (candidate == null || element.getQuality() > candidate.getQuality()) {
                        candidate = element;
                    }
                }
            }

            // candidate exists and quality is greater zero
            return candidate != null && candidate.getQuality() > 0 ? candidate : null;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            Iterator<Element> iter = iterator();
            if (iter.hasNext()) {
                iter.next().toString(sb);
                while (iter.hasNext()) {
                    sb.append(',');
                    sb.append(iter.next());
                }
            }
            return sb.toString();
        }
    }

    /**
     * Stored data to an element.
     */
    public static class Element {
        String value;
        Map<String, String> parameters;
        float quality = -1;

        /**
         * Gets the parsed value.
         * @return the first value of an element.
         */
        public String getValue() {
            return value;
        }

        /**
         * Gets the parameter set for an element.
         * @param key name to get parameter.
         * @return the parameter or null if not set.
         */
        public String getParameter(String key) {
            return parameters != null ? parameters.get(key) : null;
        }

        /**
         * Get quality q parameter. Default is 1.
         * @return quality of this element.
         */
        public float getQuality() {
            // The quality is computed once and cached. -1 marks it as not computed yet. A missing
            // q means 1. A non-numeric q throws NumberFormatException.
            if (quality > -1) {
                return quality;
            }
            quality = 1;
            String q = getParameter("q");
            if (q != null) {
                quality = Float.parseFloat(q);
            }
            return quality;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            toString(sb);
            return sb.toString();
        }

        private void toString(StringBuilder sb) {
            sb.append(this.value);
            if (this.parameters != null) {
                // Parameters come out in HashMap order, not in header order.
                for (Map.Entry<String, String> entry : this.parameters.entrySet()) {
                    sb.append(';');
                    sb.append(entry.getKey());
                    sb.append('=');
                    sb.append(entry.getValue());
                }
            }
        }
    }

    private static class ElementParser {
        /**
         * Elements are separated by ','. Each is a token or quoted string followed by zero or more
         * ";key=value". E.g. "gzip;q=0.5, deflate" gives two elements, the first with q. An empty
         * header gives an empty list. Any structural error throws a RuntimeException naming the
         * position.
         */
        private static ElementList parse(String header) {
            ElementList elements = new ElementList();
            ElementLexer l = new ElementLexer(header);
            while (l.peek() != ELEMENT_TOKEN_TYPE.END) {
                Element e = new Element();
                e.value = readTokenOrQuotedString(l);
                while (l.peek() == ELEMENT_TOKEN_TYPE.SEMICOLON) {
                    l.consume();
                    if (e.parameters == null) {
                        e.parameters = new HashMap<String, String>();
                    }
                    String key = readToken(l);
                    if (l.peek() != ELEMENT_TOKEN_TYPE.EQUALS) {
                        throw new RuntimeException("= expected at " + l.getPosition());
                    }
                    l.consume();
                    String value = readTokenOrQuotedString(l);
                    // A repeated key keeps the later value.
                    e.parameters.put(key, value);
                }
                elements.elements.add(e);

                if (!(l.peek() == ELEMENT_TOKEN_TYPE.END || l.peek() == ELEMENT_TOKEN_TYPE.COMMA)) {
                    throw new RuntimeException(", or end expected at " + l.getPosition() + " " + l.peek());
                }
                // Consumes the comma. After a trailing comma the loop ends at END.
                l.consume();
            }
            return elements;
        }

        private static String readToken(ElementLexer l) {
            if (l.peek() != ELEMENT_TOKEN_TYPE.TOKEN) {
                throw new RuntimeException("token expected at " + l.getPosition());
            }
            String text = l.getText();
            l.consume();
            return text;
        }

        private static String readTokenOrQuotedString(ElementLexer l) {
            if (!(l.peek() == ELEMENT_TOKEN_TYPE.TOKEN || l.peek() == ELEMENT_TOKEN_TYPE.QUOTEDSTRING)) {
                throw new RuntimeException("token or quoted-string expected at " + l.getPosition());
            }
            String text = l.getText();
            l.consume();
            return text;
        }
    }

    /**
     * Token types of header fields.
     */
    private enum ELEMENT_TOKEN_TYPE {
        WHITESPACE, TOKEN, QUOTEDSTRING, COMMA, SEMICOLON, EQUALS, END
    }

    /**
     * Reads sequenz of tokens, skipping whitespace
     */
    private static class ElementLexer {
        String str;

        // pos is always the beginning of the token
        // end is the start of the next token
        int pos, end;
        ELEMENT_TOKEN_TYPE type;

        public ElementLexer(String str) {
            this.str = str;
        }

        // finds next token
        public ELEMENT_TOKEN_TYPE peek() {
            // are we at the end of the string?
            if (pos >= str.length()) {
                return ELEMENT_TOKEN_TYPE.END;
            }

            // token already found and not consumed yet
            if (pos != end) {
                return type;
            }

            // Find next token if necessary
            // end loop when:
            // found non-whitespace
            // or reached end of string
            // or found quoted string
            while (pos < str.length()) {
                // Every char except space, tab, ',', ';', '=' and '"' counts as TOKEN, so
                // "text/html" or "0.5" lexes as a single token.
                type = typeForChar(str.charAt(pos));

                switch (type) {
                case WHITESPACE:
                    pos++;
                    break;
                case TOKEN:
                    end = pos + 1;
                    while (end < str.length()) {
                        if (typeForChar(str.charAt(end)) == ELEMENT_TOKEN_TYPE.TOKEN) {
                            end++;
                        }
                        else {
                            break;
                        }
                    }
                    return type;

                case QUOTEDSTRING:
                    end = pos + 1;
                    while (end < str.length()) {
                        // this char must be escaped \"
                        if (str.charAt(end) == '"' && end > pos + 1) {
                            end++;
                            break;
                        }
                        // A backslash takes the next char literally, so \" does not end the
                        // string. A backslash as the last char throws.
                        if (str.charAt(end) == '\\') {
                            if (str.length() < end + 2) {
                                throw new RuntimeException("Missing CHAR after \\ in quoted-string");
                            }
                            end++;
                        }
                        end++;
                    }

                    // An unterminated quoted string throws here.
                    if (end - pos < 2 || str.charAt(end - 1) != '"') {
                        throw new RuntimeException("Missing closing quote in quoted-string");
                    }
                    return type;
                default:
                    // COMMA, SEMICOLON and EQUALS are one char long.
                    end = pos + 1;
                    return type;
                }
            }
            return ELEMENT_TOKEN_TYPE.END;
        }

        /**
         * When no token is pending (pos == end), peek is called first because it skips whitespace
         * and moves pos. Setting pos = end without it would move back to a stale end.
         */
        public void consume() {
            // PEEK WILL CHANGE pos !!! CARE HERE
            if (pos == end) {
                peek();
            }
            pos = end;
        }

        public int getPosition() {
            return pos;
        }

        public String getText() {
            if (type == ELEMENT_TOKEN_TYPE.QUOTEDSTRING) {
                // Returns the text between the quotes, dropping escape backslashes, e.g. "a\"b"
                // yields a"b.
                String text = str.substring(pos + 1, end - 1);

                // find \
                int idx = text.indexOf('\\');
                if (idx == -1) {
                    return text;
                }
                int start = 0;
                StringBuilder sb = new StringBuilder();
                do {
                    sb.append(text.substring(start, idx));
                    start = idx + 1;
                } while ((idx = text.indexOf('\\', start + 1)) > -1);
                sb.append(text.substring(start));
                return sb.toString();
            }
            return str.substring(pos, end);
        }

        private ELEMENT_TOKEN_TYPE typeForChar(char c) {
            switch (c) {
            case ' ':
            case '\t':
                return ELEMENT_TOKEN_TYPE.WHITESPACE;
            case ',':
                return ELEMENT_TOKEN_TYPE.COMMA;
            case ';':
                return ELEMENT_TOKEN_TYPE.SEMICOLON;
            case '=':
                return ELEMENT_TOKEN_TYPE.EQUALS;
            case '"':
                return ELEMENT_TOKEN_TYPE.QUOTEDSTRING;
            default:
                return ELEMENT_TOKEN_TYPE.TOKEN;
            }
        }
    }

    /*********************************************************************************************** RFC 2183 helper
     */

    private static void writeParameter(StringBuilder out, String key, String value) {
        out.append(key);
        out.append('=');
        writeParameterValue(out, value);
    }

    private static void writeParameterValue(StringBuilder out, String value) {
        // test for token-encoding or quoted-string encoding
        // we hope this is ASCII and not UTF-8 !
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // Chars below 33 (space, controls), above 126 or in TSPECIALS force a quoted-string.
            // Such chars are copied as they are, not encoded.
            if (c < 33 || c > 126 || TSPECIALS.indexOf(c) > -1) {
                writeParameterValueQuoted(out, chars, i);
                return;
            }
        }
        out.append(value);
    }

    private static void writeParameterValueQuoted(StringBuilder out, char[] value, int offset) {
        // write quoted string
        out.append('"');
        // Chars before offset already passed the check, so they are copied without escaping.
        out.append(value, 0, offset);
        for (int i = offset; i < value.length; i++) {
            char c = value[i];
            // Inside a quoted-string only '"' and '\' need a backslash, e.g. a"b becomes "a\"b".
            if (c == '"' || c == '\\') {
                out.append('\\');
            }
            out.append(c);
        }
        out.append('"');
    }
}
