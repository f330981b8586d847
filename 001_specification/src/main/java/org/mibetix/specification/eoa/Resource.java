package org.mibetix.specification.eoa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * A resource referenced in a deployment descriptor document.
 * 
 *
 */
public final class Resource {

    private ClassLoader classLoader;
    private String location;

    /**
     * Create a Resource that provides access to content at
     * the specified location.
     * <br><b>Location:</b></br>
     * The location value must be an absolute URI. Optionally, the location
     * may use the <code>classpath:/</code> URI scheme in order to access
     * content within the specified ClassLoader.
     * 
     * @param classLoader the ClassLoader used to locate content.
     * @param location a String representing an absolute URL
     *                 or a <code>classpath:/</code> URI.
     */
    public Resource(ClassLoader classLoader, String location) {
        this.classLoader = classLoader;
        this.location = location;
    }

    /**
     * Does the resource exist.
     * @return <code>true</code> if the resource exists,
     *         <code>false</code> otherwise.
     */
    public boolean exists() {
        // The stream is opened only to test for it and is closed on every path. Any IOException,
        // including a malformed or relative location, counts as "does not exist" and is never
        // passed to the caller.
        InputStream is = null;
        try {
            try {
                is = getInputStream();
            } catch(IOException ie) {
                // intentionally ignored.
            }
            return is != null;
        } finally {
            if (is != null) {
                try { is.close(); } catch(IOException ignore) { }
            }
        }
    }

    /**
     * Get the InputStream containing the content.
     * @return an InputStream containing the content.
     * @throws IOException is thrown if an error occurs while reading the
     *                     content.
     */
    public InputStream getInputStream() throws IOException {
        URI uri = null;
        try {
            uri = new URI(location);
        } catch (URISyntaxException ue) {
            throw new IOException("Unable to parse location: " + ue);
        }
        // A relative URI has no scheme, so this check must come before the scheme test below,
        // which calls equals on getScheme().
        if (!uri.isAbsolute()) {
            throw new IOException("location is not absolute.");
        }

        // Only the exact lowercase scheme "classpath" is served from the ClassLoader. Every other
        // absolute URI is opened as a URL.
        if (uri.getScheme().equals("classpath")) {
            String path = uri.getPath();
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            InputStream is = classLoader.getResourceAsStream(path);
            // getResourceAsStream reports absence as null. Turning that into an IOException gives
            // callers a single failure type.
            if (is == null) {
                throw new IOException("Resource '" + location + "' not found.");
            }
            return is;
        } else {
            return uri.toURL().openStream();
        }
    }

    /**
     * Get the text representation of the resource.
     * @param encoding the character encoding of the text.
     * @param stripIgnorableCharacters whether characters that are ignorable
     *                                 in identifiers are left out.
     * @return the text representation of the resource.
     * @throws IOException is thrown if an error occurs while reading the
     *                     content.
     */
    public String getText(String encoding, boolean stripIgnorableCharacters) throws IOException {
        InputStream inputStream = getInputStream();
        StringBuilder sb = new StringBuilder();
        try {
            Reader reader = new BufferedReader(new InputStreamReader(inputStream, encoding));
            // Text is read one character at a time. When stripping is on, characters for which
            // Character.isIdentifierIgnorable is true, such as a U+FEFF byte order mark, are
            // dropped.
            int x = reader.read();
            while (x > -1) {
                if (stripIgnorableCharacters) {
                    if (!Character.isIdentifierIgnorable(x)) {
                        sb.append((char) x);
                    }
                } else {
                    sb.append((char) x);
                }
                x = reader.read();
            }
        } finally {
            try {
                // Closing the underlying stream is enough to release the resource held by the
                // reader that wraps it.
                if (inputStream != null) inputStream.close();
            } catch (IOException ignore) {}
        }
        return sb.toString();
    }

}
