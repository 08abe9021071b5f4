package com.evtator.support.xml.xpath;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Map;

/**
 * Writer that applies the character maps of xsl:output (use-character-maps) to all text written
 * through it. A key may be longer than one char (e.g. a surrogate pair); it is matched even if
 * its chars arrive in separate write calls. Replacement can be switched off, e.g. for namespace
 * declarations.
 */
public class CharacterReplacementWriter extends Writer {

    private final Map<String, String> replacements;
    private final Writer out;
    /** all proper prefixes of the keys */
    private final HashSet<String> prefixes = new HashSet<String>();
    /** chars written so far that form a proper prefix of a key */
    private final StringBuilder pending = new StringBuilder();
    private boolean enabled = true;

    public CharacterReplacementWriter(Map<String, String> replacements, Writer out) {
        this.replacements = replacements;
        this.out = out;
        for (String key : replacements.keySet()) {
            for (int i = 1; i < key.length(); i++) {
                prefixes.add(key.substring(0, i));
            }
        }
    }

    public void disableCharacterReplacements() throws IOException {
        writePending();
        enabled = false;
    }

    public void enableCharacterReplacements() {
        enabled = true;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        if (!enabled) {
            out.write(cbuf, off, len);
            return;
        }
        for (int i = off; i < off + len; i++) {
            pending.append(cbuf[i]);
            while (pending.length() > 0) {
                String s = pending.toString();
                String replacement = replacements.get(s);
                if (replacement != null) {
                    out.write(replacement);
                    pending.setLength(0);
                } else if (prefixes.contains(s)) {
                    break;
                } else {
                    // the first char starts no key: write it and retry the rest
                    out.write(pending.charAt(0));
                    pending.deleteCharAt(0);
                }
            }
        }
    }

    private void writePending() throws IOException {
        if (pending.length() > 0) {
            out.write(pending.toString());
            pending.setLength(0);
        }
    }

    /**
     * Also writes chars held back as the start of a key.
     */
    @Override
    public void flush() throws IOException {
        writePending();
        out.flush();
    }

    @Override
    public void close() throws IOException {
        writePending();
        out.close();
    }
}
