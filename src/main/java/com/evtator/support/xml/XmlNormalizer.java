/*
 * Command-line tool that parses an XML file, normalizes the parsed tree and writes it back in the
 * layout chosen by -f. main collects options into the static fields, uses the input path as output
 * when -o is absent, and picks file export or standard output by whether the output path is "-".
 * printUsage and printVersion both end the JVM with status -1, so any call to them stops
 * processing.
 */
package com.evtator.support.xml;

import com.evtator.support.io.FileURL;
import com.evtator.support.util.GetOpt;

/**
 * Read, normalize and write XML
 * <p>
 * Commandline:<br>
 * XmlNormalizer.sh -h
 */
public class XmlNormalizer {

	private static final String IDSTR = "$Revision$";
	private static final String PROGNAME = XmlNormalizer.class.getSimpleName();
	/**
	 * The pattern only matches a "$Revision: ...$" form; the plain "$Revision$" here does not
	 * match, so version stays PROGNAME followed by "$Revision$".
	 */
	private static String version = PROGNAME + IDSTR.replaceAll("\\$Revision:(.*)\\$",", Revision $1");
	private static String inFileStr = null;
	private static String outFileStr = null;
	// output format
	private static String format = "pretty";
	// encoding		 
	private static String encoding = "UTF-8";

	@SuppressWarnings("deprecation")
	public static void main(String[] args) throws Exception {
		boolean useStdOut = false;
		final GetOpt go = new GetOpt(PROGNAME, args, "f:e:i:o:vh");

		// Running with no arguments prints usage and exits before any option is read.
		if (args.length < 1) {
			printUsage();
		}

		int ch;
		while ((ch = go.getopt()) != -1) {
			switch (ch) {
			case 'f':
				format = go.getOptarg();
				break;
			case 'i':
				inFileStr = go.getOptarg();
				break;
			case 'o':
				outFileStr = go.getOptarg();
				break;
			case 'e':
				encoding = go.getOptarg();
				break;
			// printVersion exits, so control never falls through into the usage case.
			case 'v':
				printVersion();
			case 'h':
			default:
				// -h and any unknown option end here; parsing stops at the first such option.
				printUsage();
			}
		}
		if( inFileStr == null ) {
			System.err.println("No input file specified.");
			printUsage();
		}
		// Without -o the normalized result overwrites the input file.
		if( outFileStr == null ) {
			outFileStr = inFileStr;
		}
		
		useStdOut = "-".equals(outFileStr);
		
		final FileURL inFile = new FileURL(inFileStr);
		
		AXml xml = CXmlUtil.parse(inFile);	// parse input file
		xml.normalize();
		
		if( ! useStdOut ) {
			final FileURL outFile = new FileURL(outFileStr);
			if( "short".equals(format) ) {
				xml.exportXml(outFile, encoding);
			} else if( "pretty".equals(format) ) {
				xml.exportXmlPretty(outFile, encoding, true);
			} else if( "long".equals(format) ) {
				xml.exportXmlLong(outFile, encoding, true);
			} else {
				System.err.println("Invalid format: " + format);
			}
		} else {	// use stdOut
			if( "short".equals(format) ) {
				System.out.println(xml.toString());
			} else if( "pretty".equals(format) ) {
				System.out.println(xml.toStringPretty(null, true));
			} else if( "long".equals(format) ) {
				System.out.println(xml.toStringLong(null, true));
			} else {
				System.err.println("Invalid format: " + format);
			}
		}
	}
	
	/**
	 * Print version info
	 */
	public static void printVersion() {
		final StringBuilder sb = new StringBuilder();
		sb.append(version+"\n");
		System.err.println(sb.toString());
		System.exit(-1);
	}
	
	/**
	 * Show use of this program.
	 */
	public static void printUsage() {
		// Defaults are read from the static fields at call time, so "-f long -h" shows 'long' as
		// the default format.
		final StringBuilder sb = new StringBuilder();
		sb.append(version+":\n");
		sb.append("\t" + PROGNAME + ".sh [-h] [-f <format>] [-e encoding] -i <inFile> [-o outFile]\n");
		sb.append("Options:\n");
		sb.append("\t-f <format>\t'short', 'pretty' or 'long', default is '"+format+"'.\n");
		sb.append("\t-i <inFile>\tpath to input xml file.\n");
		sb.append("\t-o <outFile>\tpath to output xml file, use '-' for stdout, default is <inFile>.\n");
		sb.append("\t-e <encoding>\toutput xml encoding, default is '"+encoding+"'.\n");
		sb.append("\t-h \t\tShows this message.\n");
		System.err.println( sb.toString());
		System.exit(-1);
	}
}
