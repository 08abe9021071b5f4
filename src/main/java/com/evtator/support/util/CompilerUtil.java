package com.evtator.support.util;

import com.evtator.support.io.FileURL;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.tools.ToolProvider;

public class CompilerUtil {
    /**
     * Compile Java source files; Scala sources are rejected.
     *
     * @param classPathFileURLs may be null
     * @param sourcePathFileURLs may be null
     * @param destPathFileURL may be null
     * @param sourceFileURLs Java and/or Scala sources
     * @throws Exception on error
     */
    public static void compile(FileURL[] classPathFileURLs, FileURL[] sourcePathFileURLs,
            FileURL destPathFileURL, FileURL[] sourceFileURLs) throws Exception
    {
        // A null array gives a null path, which leaves out the matching compiler option. An empty
        // array gives an empty path string.
        String classPath = buildPathString(classPathFileURLs);
        String sourcePath = buildPathString(sourcePathFileURLs);
        String destPath = null;
        if (destPathFileURL != null)
            destPath = destPathFileURL.getCanonicalPath();

        // sourceFileURLs must not be null. Each entry is resolved to its canonical path.
        String[] sources = new String[sourceFileURLs.length];
        for (int i = 0; i < sourceFileURLs.length; ++i)
            sources[i] = sourceFileURLs[i].getCanonicalPath();

        CompilerUtil.compile(classPath, sourcePath, destPath, sources);
    }

    /**
     * Compile Java source files; Scala sources are rejected.
     *
     * @param classPath may be null
     * @param sourcePath may be null
     * @param destPath may be null
     * @param sources Java and/or Scala sources
     * @throws Exception on error
     */
    public static void compile(String classPath, String sourcePath, String destPath,
            String[] sources) throws Exception
    {
        Vector<String> argv = new Vector<String>();

        // add compiler argv
        if (classPath != null) {
            argv.add("-classpath");
            argv.add(classPath);
        }
        if (sourcePath != null) {
            argv.add("-sourcepath");
            argv.add(sourcePath);
        }
        if (destPath != null) {
            argv.add("-d");
            argv.add(destPath);
        }
        // Debug information is always generated.
        argv.add("-g");

        // add Scala compiler argv
        Vector<String> argvScala = new Vector<String>(argv);

        // add Java and Scala compiler argv
        boolean hasJava = false, hasScala = false;
        // Sources are sorted by suffix only. A .java file goes to both lists, and a file with any
        // other suffix is dropped without an error.
        for (int i = 0; i < sources.length; ++ i) {
            if (sources[i].endsWith(".scala")) {
                argvScala.add(sources[i]);
                hasScala = true;
            }
            if (sources[i].endsWith(".java")) {
                argv.add(sources[i]);
                argvScala.add(sources[i]);
                hasJava = true;
            }
        }

        // A single .scala source rejects the whole call before any Java source is compiled.
        if (hasScala) {
            throw new IllegalArgumentException("scala not implemented yet");
        }

        // invoke the compile action
        if (hasJava) {
            // Output and diagnostics share one buffer, so the exception message on failure carries
            // the compiler's messages.
            ByteArrayOutputStream log = new ByteArrayOutputStream(); // capture all logging
            int result = ToolProvider.getSystemJavaCompiler().run(
                    null, log, log, argv.toArray(new String[argv.size()]));
            if (result != 0) {
                throw new Exception(log.toString());
            }
        }
    }

    /**
     * Build path string by separated passed path entries.
     *
     * @param pathFileURLs may be null
     * @return the path string
     * @throws IOException
     */
    private static String buildPathString(FileURL[] pathFileURLs) throws IOException {
        // Entries are joined with the platform separator. For example, canonical paths /a and /b
        // give "/a:/b" on Unix and use ';' on Windows.
        String path = null;

        if (pathFileURLs != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < pathFileURLs.length; ++i) {
                if (i != 0)
                    sb.append(File.pathSeparatorChar);
                sb.append(pathFileURLs[i].getCanonicalPath());
            }

            path = sb.toString();
        }

        return path;
    }
}
