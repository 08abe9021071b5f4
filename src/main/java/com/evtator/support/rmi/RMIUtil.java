package com.evtator.support.rmi;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.CharBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

/**
 * RMI Utilities.
 */
public class RMIUtil {

	/**
	 * Create MD5 hash over the given String.
	 * @param in hashed content (will be UTF8 encoded)
	 * @return Digest of the string
	 */
	public static byte[] getDigest(String in) throws Exception {
		return getDigest(in, "UTF8");
	}
	
	/**
	 * Create MD5 hash over the given String.
	 * @param in hashed content
	 * @param encoding text encoding (e.g. UTF8, ISO-8859-1)
	 * @return Digest of the string
	 */
	public static byte[] getDigest(String in, String encoding) throws Exception {
		if (in == null || in.length() == 0) {
			return null;
		}
		
		byte[] bb = in.getBytes(encoding);
		return md5digest(bb);
	}
	
	/**
	 * Create MD5 hash over the string contained by given char array
	 * @param in hashed content (will be UTF8 encoded)
	 * @return Digest of the string
	 */
	public static byte[] getDigest(char[] in) throws NoSuchAlgorithmException {
		return getDigest(in, "UTF8");
	}
	
	/**
	 * Create MD5 hash over the string contained by given char array
	 * @param in hashed content
	 * @param encoding text encoding (e.g. UTF8, ISO-8859-1)
	 * @return Digest of the string
	 */
	public static byte[] getDigest(char[] in, String encoding) throws NoSuchAlgorithmException {
		if (in == null || in.length == 0) {
			return null;
		}
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			Writer out = new OutputStreamWriter(bout, encoding);
			out.write(in, 0, in.length);
			out.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return md5digest(bout.toByteArray());
	}
	
	private static byte[] md5digest(byte[] bb) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(bb);
		return md.digest();
	}
	
	/**
	 * Converts a digest to a string representation.
	 * @param bb the digest
	 * @return string representation
	 */
	public static String digestToString(byte[] bb) {
		StringBuffer sb = new StringBuffer();
		for (int ii=0; ii<bb.length; ++ii) {
			String hexStr = Integer.toHexString(0x000000FF & bb[ii]);
			if (hexStr.length() < 2) {
				sb.append("0");
			}
			sb.append(hexStr);
		}
		return sb.toString();
	}
	
	/**
	 * Converts a digest string to a byte array.
	 * @param strDigest the digest as a string
	 * @return byte array
	 * @throws java.lang.NumberFormatException on invalid strDigest
	 */
	public static byte[] stringToDigest(String strDigest) throws NumberFormatException {
		if (strDigest.length() < 32) {
			// left-pad digest to 32 chars
			strDigest = "00000000000000000000000000000000" + strDigest;
			strDigest = strDigest.substring(strDigest.length()-32);
		}
		byte[] bb = new byte[strDigest.length() / 2];
		for (int i=0; i<bb.length; ++i) {
			String h = strDigest.substring(i*2, i*2+2);
			bb[i] = (byte)Integer.parseInt(h, 16);
		}
		return bb;
	}
	
	/**
	 * Verifies correctness of a password string against password rules.
	 * @param passwordRulesXml XML blob with the password rules.
	 * @param newPassword password to verify.
	 * @param oldPassword previous password, the new one must differ from it.
	 * @param locale locale of the violation message.
	 * @throws com.evtator.support.rmi.PasswordRuleViolatedException if rule was violated.
	 * @throws IOException on parsing error
	 * @throws SAXException on invalid xml blob
	 */
	public static void checkPasswordRules(byte[] passwordRulesXml, char[] newPassword, char[] oldPassword, Locale locale) throws PasswordRuleViolatedException, IOException, SAXException {
		if (passwordRulesXml == null) {
			return;
		}

		AXml passwordRules = CXmlUtil.parse(passwordRulesXml);

		AXml pwRule = passwordRules.find("password-rule");
		if (pwRule == null) {
			return;
		}

		if (newPassword == null || newPassword.length == 0) {
			if (oldPassword != null) {
				Arrays.fill(oldPassword, '\0');
			}
			throw new PasswordRuleViolatedException("passwordEmpty", locale);
		}

		if (Arrays.equals(newPassword, oldPassword)) {
			Arrays.fill(oldPassword, '\0');
			Arrays.fill(newPassword, '\0');
			throw new PasswordRuleViolatedException("passwordUnchanged", locale);
		}

		while (pwRule != null) {
			String regex = pwRule.getEx("@regex");
			CharSequence cs = CharBuffer.wrap(newPassword);
			if (!Pattern.matches(regex, cs)) {
				String text = passwordRules.get("@text", "") + pwRule.get("@text", "");
				throw new PasswordRuleViolatedException(text);
			}
			pwRule = pwRule.findNext("password-rule");
		}
	}

	/**
	 * Creates a http-<em>Digest</em> digest for the specified login information.
	 * @param userName login user-name
	 * @param realm name of the calling realm
	 * @param password login password.
	 */
	public static byte[] createHttpDigest(String userName, String realm, String password)
			throws Exception
	{
		if (userName == null)
			throw new IllegalArgumentException("user name not set");
		if (realm == null)
			throw new IllegalArgumentException("realm not set");
		if (password == null)
			password = "";

		String digest = userName + ":" + realm + ":" + password;

		return RMIUtil.getDigest(digest, "ISO-8859-1");
	}
	
}
