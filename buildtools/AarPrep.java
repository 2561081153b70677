/*
 * Prepares Android library archives for a Maven build, which cannot put them on a class path. The
 * unpack step unzips each archive into its own folder under unpackDir and merges its code jars
 * into one classes directory. The aapt step then reads those same folders to build one aapt
 * package command. That command takes every non-empty library res folder as an extra -S source,
 * plus --extra-packages for each library whose classes reference their own R classes. So unpack
 * must run first against the same unpackDir. Directory listings are sorted, so the generated
 * command is identical between builds.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper run by Maven (exec-maven-plugin, "java AarPrep.java ...", JDK single-file launch).
 *
 *   unpack <aarFilesDir> <unpackDir> <classesDir>
 *       every *.aar in aarFilesDir is unzipped to unpackDir/<name>/ and its classes.jar
 *       (and libs/*.jar) is extracted into classesDir (Maven never puts an AAR on a class path).
 *   aapt <unpackDir> <manifest> <appResDir> <assetsDir> <frameworkApk> <genDir> <outApk> [extraResDir...]
 *       runs Debian's aapt v1 once over the app's res/, the extra res folders and every library res/ (overlays, app first),
 *       generating R.java for the app package and for every library package whose classes use their own R.
 */
public class AarPrep {
    /**
     * The first argument picks the step, and any other value throws with that value as the
     * message. Too few arguments fail with an index exception before any work starts. For "aapt",
     * every argument from index 8 on becomes an extra resource folder, so exactly eight arguments
     * give an empty array. The framework APK argument is kept as a plain string.
     */
    public static void main(String[] a) throws Exception {
        switch (a[0]) {
            case "unpack" -> unpack(Path.of(a[1]), Path.of(a[2]), Path.of(a[3]));
            case "aapt" -> aapt(Path.of(a[1]), Path.of(a[2]), Path.of(a[3]), Path.of(a[4]), a[5], Path.of(a[6]), Path.of(a[7]),
                    Arrays.copyOfRange(a, 8, a.length));
            default -> throw new IllegalArgumentException(a[0]);
        }
    }

    /**
     * Matching is on the full path suffix and is case-sensitive, so "x.AAR" is skipped. A missing
     * folder yields an empty list, which makes unpack a no-op.
     */
    static List<Path> aars(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static void unpack(Path aarFiles, Path unpackDir, Path classesDir) throws IOException {
        Files.createDirectories(classesDir);
        for (Path aar : aars(aarFiles)) {
            // The folder name is the file name minus a trailing ".aar", e.g. "ui-lib.aar" unpacks
            // to unpackDir/ui-lib/.
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path dest = unpackDir.resolve(name);
            // Every entry is kept so that res/ and AndroidManifest.xml stay available for the
            // later aapt step.
            unzip(Files.newInputStream(aar), dest, n -> true);
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dest.resolve("classes.jar"))) jars.add(dest.resolve("classes.jar"));
            Path libs = dest.resolve("libs");
            if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
                s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
            // META-INF entries are dropped so each jar's manifest and signature files do not pile
            // up in the shared classes folder. The other entries all land in one flat tree.
            for (Path jar : jars) unzip(Files.newInputStream(jar), classesDir, n -> !n.startsWith("META-INF/"));
            System.out.println("[aar] " + name + " -> " + jars.size() + " jar(s) into " + classesDir);
        }
    }

    /**
     * Closing the ZipInputStream also closes the stream passed in, so callers may hand over a
     * freshly opened stream. Entries rejected by keep are skipped without being read.
     */
    static void unzip(InputStream in, Path dest, java.util.function.Predicate<String> keep) throws IOException {
        try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(in))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (!keep.test(e.getName())) continue;
                // After normalizing, a name such as "../x" resolves outside dest and is refused.
                // The whole run aborts at that point, but files already written stay in place.
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) throw new IOException("bad zip entry " + e.getName());
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                // Parent folders are created per file because a zip may carry file entries without
                // matching directory entries.
                Files.createDirectories(out.getParent());
                Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Captures the double-quoted package value from the opening manifest tag. The lazy [^>]*?
     * cannot cross the tag's '>', so only the manifest tag's own attributes are searched. For
     * example, `<manifest xmlns:android="..." package="com.x.lib">` gives "com.x.lib". A
     * single-quoted value does not match.
     */
    static final Pattern PKG = Pattern.compile("<manifest[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL);

    static void aapt(Path unpackDir, Path manifest, Path appRes, Path assets, String frameworkApk, Path gen, Path outApk,
                     String[] extraRes) throws Exception {
        // -f overwrites existing output, and -m writes R.java into package subfolders under the -J
        // folder. The app manifest and app res folder come before any extra or library folders.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-S", appRes.toString()));
        for (String r : extraRes) { cmd.add("-S"); cmd.add(r); }
        Set<String> extra = new TreeSet<>();
        List<Path> dirs;
        // unpackDir must exist: unlike aars() there is no fallback for a missing folder, so
        // Files.list throws. Each subfolder is taken to be one unpacked archive.
        try (Stream<Path> s = Files.list(unpackDir)) { dirs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList()); }
        for (Path d : dirs) {
            Path res = d.resolve("res");
            // The res folder needs at least one regular file at any depth, so a tree of empty
            // folders adds no -S.
            boolean hasRes = Files.isDirectory(res) && hasFiles(res);
            if (hasRes) { cmd.add("-S"); cmd.add(res.toString()); }
            Path m = d.resolve("AndroidManifest.xml");
            if (Files.exists(m)) {
                // A library without a manifest, or whose package attribute does not match PKG,
                // never gets an extra R. The TreeSet drops duplicate packages and sorts them, e.g.
                // {"a.b", "c.d"} becomes "a.b:c.d".
                Matcher mm = PKG.matcher(Files.readString(m));
                // an R class is needed only for library packages whose own classes use it
                if (mm.find() && referencesOwnR(d.resolve("classes.jar"), mm.group(1))) extra.add(mm.group(1));
            }
        }
        // Assets are optional and only passed when the folder exists.
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        cmd.addAll(List.of("-I", frameworkApk));
        if (!extra.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extra)); }
        Files.createDirectories(gen);
        Files.createDirectories(outApk.getParent());
        cmd.addAll(List.of("-J", gen.toString(), "-F", outApk.toString()));
        System.out.println("[aapt] " + String.join(" ", cmd));
        // Inherited IO sends aapt's output to the Maven log, and waitFor blocks until it exits. A
        // non-zero exit code throws so the build fails.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed with exit code " + rc);
    }

    /**
     * Searches the raw bytes of each .class entry for the internal name prefix. For example,
     * package "com.x.lib" becomes "com/x/lib/R$", which appears in the constant pool of any class
     * referencing a nested class such as R$string. It returns on the first hit, and a missing jar
     * counts as no reference. ASCII package names are the same bytes in UTF-8 and in class-file
     * encoding.
     */
    static boolean referencesOwnR(Path classesJar, String pkg) throws IOException {
        if (!Files.exists(classesJar)) return false;
        byte[] needle = (pkg.replace('.', '/') + "/R$").getBytes(java.nio.charset.StandardCharsets.UTF_8);
        try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(classesJar)))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                // readAllBytes on a ZipInputStream reads only the current entry.
                if (e.getName().endsWith(".class") && indexOf(z.readAllBytes(), needle) >= 0) return true;
            }
        }
        return false;
    }

    /**
     * Naive first-match search in O(hay × needle) time, returning the start index or -1. For
     * example, hay "abcR$" with needle "R$" returns 3. A needle longer than hay never enters the
     * loop.
     */
    static int indexOf(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= hay.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /**
     * Walks every depth and stops at the first regular file found.
     */
    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }
}
