/*
 * Turns each target's script text into a class in one package, compiles all of them in a single
 * in-memory javac run, and loads the resulting classes. wrap adds a header and a class declaration
 * around the script. compile names each class with className, passes Source objects to javac, has
 * MemoryFileManager capture the bytecode in ClassOutput buffers, and loads the classes through a
 * MemoryClassLoader reading those buffers. Compile errors are mapped back to their target and to
 * the user's line numbers through HEADER_LINES, which must equal the number of lines wrap puts
 * before the user's code. compileOne compiles one complete source and returns either the class or
 * the first error message.
 */
package fentania.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import fentania.model.Target;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles the Java script of every sprite and the stage in a single
 * in-memory batch using the JDK's javac, and hands back loaded classes.
 *
 * No file ceremony: sources are fed to javac as strings and the resulting
 * bytecode is kept in memory inside a dedicated ClassLoader.
 */
public class ScriptCompiler {

    /**
     * Every generated class is declared in this package and loaded as PACKAGE + "." + its class
     * name.
     */
    public static final String PACKAGE = "usercode";
    /** Lines prepended to every user file by {@link #wrap}. */
    public static final int HEADER_LINES = 2;

    public static class Problem {
        public final Target target; // null = unknown / platform problem
        public final int line;      // 1-based, already adjusted to user code
        public final String message;
        public final boolean error;
        Problem(Target t, int line, String message, boolean error) {
            this.target = t; this.line = line; this.message = message; this.error = error;
        }
    }

    /**
     * ok becomes true only when compilation succeeded and every class loaded without a problem.
     */
    public static class Result {
        public final Map<Target, Class<?>> classes = new LinkedHashMap<>();
        public final List<Problem> problems = new ArrayList<>();
        public boolean ok;
    }

    public static boolean available() {
        // Returns false when the program runs without a system Java compiler, for example on a
        // plain runtime.
        return ToolProvider.getSystemJavaCompiler() != null;
    }

    /** Stable, unique, valid class name for a target. */
    public static String className(int index, Target t) {
        // Any character other than an ASCII letter, digit or underscore becomes "_". The index
        // makes names unique even when two targets sanitize to the same text, and the "T" prefix
        // makes the name start with a letter. Example: index 2 and name "my cat!" give
        // "T2_my_cat_".
        String safe = t.name.replaceAll("[^A-Za-z0-9_]", "_");
        if (safe.isEmpty()) safe = "X";
        return "T" + index + "_" + safe;
    }

    /** Wrap the bare method list into a compilable class. Leading import
     * statements are hoisted so the user can write any number of them. */
    public static String wrap(String className, Target t) {
        // The package and default imports all stay on one line, so the header keeps a fixed size
        // however many imports are hoisted.
        StringBuilder imports = new StringBuilder(
                "package " + PACKAGE + "; import fentania.api.*; import java.util.*; "
                + "import java.util.function.*; import java.awt.Color;");
        StringBuilder body = new StringBuilder();
        // head stays true while only imports, blank lines and line comments have been seen.
        // Imports written after the first line of code stay in the body.
        boolean head = true;
        for (String line : t.code.split("\n", -1)) {
            String s = line.trim();
            if (head && s.startsWith("import ") && s.endsWith(";")) {
                imports.append(' ').append(s);
                // Each hoisted import leaves an empty line behind, so every later line of the
                // script keeps its position.
                body.append('\n'); // keep line numbers stable
                continue;
            }
            if (!s.isEmpty() && !s.startsWith("//")) head = false;
            body.append(line).append('\n');
        }
        String base = t.isStage() ? "fentania.api.StageScript" : "fentania.api.SpriteScript";
        return imports + "\npublic class " + className + " extends " + base + " {\n"
                + body + "\n}\n";
    }

    public Result compile(List<Target> targets) {
        Result result = new Result();
        JavaCompiler jc = ToolProvider.getSystemJavaCompiler();
        // Without a compiler there is a single problem with no target, and ok stays false.
        if (jc == null) {
            result.problems.add(new Problem(null, 0,
                    "No Java compiler found. FentaNia must be started with a JDK "
                    + "(not just a JRE).", true));
            return result;
        }
        Map<String, Target> classToTarget = new HashMap<>();
        List<JavaFileObject> sources = new ArrayList<>();
        for (int i = 0; i < targets.size(); i++) {
            Target t = targets.get(i);
            // The class name includes the list index, so the names depend on the order of targets.
            // classToTarget maps each diagnostic and loaded class back to its target.
            String cls = className(i, t);
            classToTarget.put(cls, t);
            sources.add(new Source(cls, wrap(cls, t)));
        }

        DiagnosticCollector<JavaFileObject> diag = new DiagnosticCollector<>();
        StandardJavaFileManager std = jc.getStandardFileManager(diag, Locale.getDefault(), null);
        // Class output goes to memory, while source and classpath lookups are delegated to the
        // standard file manager.
        MemoryFileManager fm = new MemoryFileManager(std);

        List<String> options = new ArrayList<>();
        options.add("-classpath");
        // The running application's class path is passed so user code can use fentania.api and
        // the other imported types.
        options.add(System.getProperty("java.class.path"));
        options.add("-proc:none");
        // -proc:none turns off annotation processing, and -parameters keeps parameter names in the
        // class files for reflection.
        options.add("-g"); // keep line numbers for exception reporting
        options.add("-parameters");
        options.add("-Xlint:none");
        options.add("-nowarn");

        StringWriter raw = new StringWriter();
        // raw collects javac's text output. It is used only when the run fails without producing
        // any error diagnostic.
        boolean ok = jc.getTask(raw, fm, diag, options, null, sources).call();
        // Closing releases the class-path archives; the compiled classes stay in fm.classes.
        try { fm.close(); } catch (IOException ignored) { }

        for (Diagnostic<? extends JavaFileObject> d : diag.getDiagnostics()) {
            // Warnings are ignored, and only errors become problems.
            if (d.getKind() != Diagnostic.Kind.ERROR) continue;
            Target owner = null;
            // Diagnostics not tied to one of the sources get a null target.
            if (d.getSource() instanceof Source) {
                owner = classToTarget.get(((Source) d.getSource()).className);
            }
            // convert source line to user-code line
            int line = Math.max(1, (int) d.getLineNumber() - HEADER_LINES);
            String msg = d.getMessage(Locale.ENGLISH);
            result.problems.add(new Problem(owner, line, msg, true));
        }
        if (!ok) {
            if (result.problems.isEmpty()) {
                result.problems.add(new Problem(null, 0, raw.toString(), true));
            }
            return result;
        }

        // The parent loader resolves fentania.api and JDK classes. Each compile gets a new
        // loader, so classes from an earlier compile are never returned.
        MemoryClassLoader loader = new MemoryClassLoader(fm.classes,
                ScriptCompiler.class.getClassLoader());
        // classToTarget is a HashMap, so classes are loaded, and entered into result.classes, in
        // hash order rather than target order.
        for (Map.Entry<String, Target> e : classToTarget.entrySet()) {
            try {
                Class<?> cls = loader.loadClass(PACKAGE + "." + e.getKey());
                result.classes.put(e.getValue(), cls);
            } catch (ClassNotFoundException ex) {
                result.problems.add(new Problem(e.getValue(), 0,
                        "Could not load compiled class: " + ex, true));
            }
        }
        result.ok = result.problems.isEmpty();
        return result;
    }

    /** Compile a single source under the given class name. Returns the loaded
     * class, or an error message string. */
    public Object compileOne(String className, String code) {
        JavaCompiler jc = ToolProvider.getSystemJavaCompiler();
        if (jc == null) return "No Java compiler found (start FentaNia with a JDK).";
        DiagnosticCollector<JavaFileObject> diag = new DiagnosticCollector<>();
        MemoryFileManager fm = new MemoryFileManager(jc.getStandardFileManager(diag, Locale.getDefault(), null));
        List<String> options = List.of("-classpath", System.getProperty("java.class.path"),
                "-proc:none", "-nowarn", "-Xlint:none");
        boolean ok = jc.getTask(new StringWriter(), fm, diag, options, null,
                List.of(new Source(className, code))).call();
        try { fm.close(); } catch (IOException ignored) { }
        if (!ok) {
            for (Diagnostic<? extends JavaFileObject> d : diag.getDiagnostics()) {
                // Only the first error message is returned, and "compile error" is the fallback
                // when javac reports none.
                if (d.getKind() == Diagnostic.Kind.ERROR) return d.getMessage(Locale.ENGLISH);
            }
            return "compile error";
        }
        try {
            return new MemoryClassLoader(fm.classes, ScriptCompiler.class.getClassLoader())
                    .loadClass(PACKAGE + "." + className);
        } catch (ClassNotFoundException e) {
            return e.toString();
        }
    }

    /**
     * Applies the same header offset as compile to a line number from a wrapped class.
     */
    public static int userLine(int javacLine) {
        return Math.max(1, javacLine - HEADER_LINES);
    }

    // ---- in-memory javac plumbing ----------------------------------------

    private static class Source extends SimpleJavaFileObject {
        final String className;
        final String code;
        Source(String className, String code) {
            // The URI ends in /usercode/<className>.java, and javac expects a public class's name
            // to match its file name.
            super(URI.create("string:///" + PACKAGE.replace('.', '/') + "/" + className
                    + Kind.SOURCE.extension), Kind.SOURCE);
            this.className = className;
            this.code = code;
        }
        @Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors) {
            return code;
        }
    }

    private static class ClassOutput extends SimpleJavaFileObject {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ClassOutput(String className) {
            super(URI.create("mem:///" + className.replace('.', '/') + Kind.CLASS.extension), Kind.CLASS);
        }
        @Override
        public OutputStream openOutputStream() {
            return bytes;
        }
    }

    private static class MemoryFileManager extends ForwardingJavaFileManager<JavaFileManager> {
        final Map<String, ClassOutput> classes = new HashMap<>();
        MemoryFileManager(JavaFileManager delegate) {
            super(delegate);
        }
        @Override
        public JavaFileObject getJavaFileForOutput(Location location, String className,
                JavaFileObject.Kind kind, FileObject sibling) {
            // Every class javac emits, including nested and anonymous ones such as a name ending
            // in "$1", is stored under its binary name. Location and sibling are ignored.
            ClassOutput out = new ClassOutput(className);
            classes.put(className, out);
            return out;
        }
    }

    private static class MemoryClassLoader extends ClassLoader {
        private final Map<String, ClassOutput> classes;
        MemoryClassLoader(Map<String, ClassOutput> classes, ClassLoader parent) {
            super(parent);
            this.classes = classes;
        }
        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            // This is reached only after the parent loader fails. Names without a captured buffer
            // raise ClassNotFoundException.
            ClassOutput out = classes.get(name);
            if (out == null) throw new ClassNotFoundException(name);
            byte[] b = out.bytes.toByteArray();
            return defineClass(name, b, 0, b.length);
        }
    }
}
