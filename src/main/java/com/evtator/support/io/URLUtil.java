package com.evtator.support.io;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * a util class to transform URLs to files and the other way round
 *
 *
 */
public class URLUtil {
	
	/**
	 * Encodes a string part to valid file path part.
	 * 
	 * @param part the part to encode, may be null.
	 * @return the encoded part.
	 */
	public static String encodePart(String part) {
		try {
			if (part != null) {
				part = URLEncoder.encode(part, "UTF-8");
				// URLEncoder turns spaces into '+' and a literal '+' into %2B. Replacing '+' with
				// %20 keeps path spaces intact. For example, "a b+c" becomes "a+b%2Bc" and then
				// "a%20b%2Bc".
				if (part.indexOf('+') >= 0)
					part = part.replace("+", "%20");
			}
			return part;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException();
		}
	}
	
	/**
	 * decodes a file path part, keeping literal '+' characters.
	 * 
	 * @param encodedPart the encoded part, may be null.
	 * @return the decoded part.
	 */
	public static String decodePart(String encodedPart) {
		try {
			if (encodedPart == null)
				return encodedPart;
			// URLDecoder would decode '+' as a space, so it is protected as %2B first. For
			// example, "a+b" stays "a+b".
			if (encodedPart.indexOf('+') >= 0)
				encodedPart = encodedPart.replace("+", "%2B");
			return URLDecoder.decode(encodedPart, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException();
		}
	}
	
	/**
	 * converts a valid file url to a file  
	 * 
	 * @param fileUrl the file url.
	 * @return the file.
	 * @throws MalformedURLException if the url is null or not a file url.
	 */
	public static File urlToFile(String fileUrl) throws MalformedURLException {
		if (fileUrl == null)
			throw new MalformedURLException("no URL");
		// The whole URL is decoded before the protocol check.
		String path = decodePart(fileUrl);
		if (!path.startsWith("file:"))
			throw new MalformedURLException("Illegal file URL (wrong protocol): " + fileUrl);
		path = path.substring(5);
		if (path.startsWith("///")) {
			if (isDriveLetter(path, 3))
				path = path.substring(3);
			else
				path = path.substring(2);
		} else if (path.startsWith("//")) {
			if (File.separatorChar == '\\')
				path = path.replace('/', '\\');
		} else if (path.startsWith("/")) {
			// For example, "file:/C:/x" becomes "C:/x".
			if (isDriveLetter(path, 1))
				path = path.substring(1);
		}
		return new File(path);
	}

	/**
	 * converts a file to a valid file url
	 * 
	 * @param file the file.
	 * @return the file url.
	 */
	public static String fileToUrl(File file) {
		String path = file.getPath();
		if (File.separatorChar != '/')
			path = path.replace(File.separatorChar, '/');
		// For example, "C:/x" becomes "/C:/x", so the result reads "file:/C:/x".
		if (path.length() >= 3 && isDriveLetter(path, 0))
			path = "/" + path;
		String[] pathArr = path.split("/");
		for (int i = 0; i < pathArr.length; i++) {
			// The drive segment is left unencoded because encoding would turn ':' into %3A.
			if (i == 1 && isDriveLetter(pathArr[i], 0))
				continue;
			pathArr[i] = encodePart(pathArr[i]);
		}
		StringBuilder buf = new StringBuilder("file:");
		for (int i = 0; i < pathArr.length; i++) {
			if (i > 0)
				buf.append('/');
			buf.append(pathArr[i]);
		}
		return buf.toString();
	}

	/**
	 * test if a sequence contains a drive letter followed by a path separator or the end of the sequence 
	 * 
	 * @param path the sequence to test.
	 * @param index the position of the drive letter.
	 * @return true if a drive letter is found at the position.
	 */
	public static boolean isDriveLetter(String path, int index) {
		// At least two characters are needed from index onward: the letter and the ':'.
		if (index > path.length() - 2)
			return false;
		char c = path.charAt(index);
		if (path.charAt(index + 1) != ':' ||
				(c < 'a' || c > 'z') && (c < 'A' || c > 'Z'))
			return false;
		return
				index + 2 == path.length() ||
				path.charAt(index + 2) == '/' ||
				path.charAt(index + 2) == File.separatorChar;
	}
	
	/**
	 * test if fileUrl is an absolute formatted file url.
	 * 
	 * @param fileUrl the file url, may be null.
	 * @return true if the url is absolute.
	 */
	public static boolean isAbsoluteFilePath(String fileUrl) {
		if (fileUrl == null)
			return false;
		return
			fileUrl.startsWith("file:/") ||
			fileUrl.startsWith("file:") && isDriveLetter(fileUrl, 5);
	}
	
	
	public static void aNewMethod() {
		System.out.println("hi");
	}
	
	/**
	 * Returns the file part of sourceURL with the protocol, host and port of
	 * replacementURL.
	 */
	public static URL replaceHostPortAndProtocol(URL sourceURL,URL replacementURL) throws MalformedURLException {
		String host=replacementURL.getHost();
		// The replacement URL must name a host, or MalformedURLException is thrown. A port of -1
		// keeps the protocol's default port.
		if (host!=null && !host.isEmpty()) {
			return new URL(replacementURL.getProtocol(), replacementURL.getHost(), replacementURL.getPort(), sourceURL.getFile());
		} else {
			throw new MalformedURLException("Hostname missing");
		}
	}
	
	
}
