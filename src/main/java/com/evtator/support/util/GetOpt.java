package com.evtator.support.util;

/**
 * Command-line option parser in the manner of POSIX getopt. The option string lists the option
 * letters; a letter followed by ':' takes an argument, either attached ("-fxml") or as the next
 * word ("-f xml"). Parsing stops at the first word that is not an option, or after "--".
 */
public class GetOpt {

    private final String progName;
    private final String[] args;
    private final String optString;
    private int optind = 0;
    private int charPos = 1;
    private String optarg;

    public GetOpt(String progName, String[] args, String optString) {
        this.progName = progName;
        this.args = args;
        this.optString = optString;
    }

    /**
     * Returns the next option letter, '?' for an unknown option or a missing argument (with a
     * message on stderr), or -1 when there are no more options.
     */
    public int getopt() {
        optarg = null;
        if (optind >= args.length) return -1;
        String arg = args[optind];
        if (charPos == 1) {
            if (arg.equals("--")) {
                optind++;
                return -1;
            }
            if (!arg.startsWith("-") || arg.length() == 1) return -1;
        }
        char c = arg.charAt(charPos++);
        int pos = optString.indexOf(c);
        boolean last = charPos >= arg.length();
        if (pos < 0 || c == ':') {
            System.err.println(progName + ": illegal option -- " + c);
            if (last) nextArg();
            return '?';
        }
        if (pos + 1 < optString.length() && optString.charAt(pos + 1) == ':') {
            if (!last) {
                optarg = arg.substring(charPos);
            } else if (optind + 1 < args.length) {
                optarg = args[++optind];
            } else {
                System.err.println(progName + ": option requires an argument -- " + c);
                nextArg();
                return '?';
            }
            nextArg();
        } else if (last) {
            nextArg();
        }
        return c;
    }

    /** Returns the argument of the last option, or null. */
    public String getOptarg() {
        return optarg;
    }

    /** Returns the index of the first argument not yet processed. */
    public int getOptind() {
        return optind;
    }

    private void nextArg() {
        optind++;
        charPos = 1;
    }
}
