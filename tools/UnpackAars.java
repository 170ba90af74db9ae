// Build helper: Maven puts no AAR on a class path, so this copies each AAR's classes.jar and
// libs/*.jar content into a class folder and compiles an R class for each library package from its
// R.txt (library code reads those ids at run time). Run by exec-maven-plugin:
//   java tools/UnpackAars.java <folder of AARs> <class folder> <first id, hex> [app's public.xml]
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

/**
 * Turns a folder of AARs into classes a plain Java compiler can use. It first loads fixed ids from
 * the optional public.xml, then walks the AARs in name order, unpacking their jars straight into
 * the class folder and reading each AAR's package and R.txt. One ids map and one nextId counter
 * serve every AAR, so a resource named by several libraries gets the same id in each R class. Each
 * R.txt is read three times: to give ids, to patch styleable arrays with attr ids, and to write
 * R.java; all R sources compile together at the end.
 */
public class UnpackAars {
    public static void main(String[] args) throws Exception {
        Path aars = Paths.get(args[0]), out = Paths.get(args[1]);
        // The first id is parsed as unsigned hex, so "7f010000" gives 0x7f010000, which would
        // overflow a signed parse.
        int nextId = Integer.parseUnsignedInt(args[2], 16);
        Path src = Files.createDirectories(Paths.get(args[0] + "-r"));
        // Keys are "type/name", such as "attr/color"; an id given once is never reassigned.
        Map<String, Integer> ids = new HashMap<>();
        // Library resources that the app's own table holds keep the ids its public.xml gives them.
        if (args.length > 3) {
            Matcher pub = Pattern.compile("<public type=\"(\\w+)\" name=\"([\\w.]+)\" id=\"0x(\\w+)\"").matcher(Files.readString(Paths.get(args[3])));
            while (pub.find()) ids.put(pub.group(1) + "/" + pub.group(2), Integer.parseUnsignedInt(pub.group(3), 16));
        }
        List<String> sources = new ArrayList<>();
        File[] files = aars.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        // Sorting by file name keeps id assignment the same from run to run.
        Arrays.sort(files);
        for (File aar : files) {
            String pkg = null;
            List<String> rTxt = List.of();
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    // && binds before ||, so this matches classes.jar or any jar under libs/.
                    if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) {
                        unjar(zip.getInputStream(e), out);
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip.getInputStream(e)));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.equals("R.txt")) {
                        rTxt = Arrays.asList(read(zip.getInputStream(e)).split("\n"));
                    }
                }
            }
            // An AAR with no package or no non-blank R.txt line gets no R class, though its jars
            // were still unpacked.
            if (pkg == null || rTxt.stream().noneMatch(l -> !l.isBlank())) continue;
            // R.txt lines: "int type name 0x0", "int[] styleable Name { 0x0, 0x1010..., ... }" and
            // "int styleable Name_attr index". Library R.txt values are placeholders: each
            // (type, name) gets its id here, and a styleable entry the id of its attr, while
            // android_* entries keep the framework's value.
            Map<String, String[]> arrays = new HashMap<>();
            for (String line : rTxt) {
                // The limit of 4 keeps an array body such as "{ 0x0, 0x1 }" whole in p[3].
                String[] p = line.trim().split(" ", 4);
                if (p.length < 4) continue;
                if (p[0].equals("int[]")) {
                    // "{ 0x0, 0x1010 }" becomes ["0x0", "0x1010"]; the second pass writes attr ids
                    // into these same arrays.
                    arrays.put(p[2], p[3].replaceAll("[{}\\s]", "").split(","));
                } else if (!p[1].equals("styleable") && !ids.containsKey(p[1] + "/" + p[2])) {
                    // New entries are numbered in R.txt order: with nextId at 0x7f010000, "int
                    // attr foo 0x0" gets 0x7f010000 and the next new entry 0x7f010001.
                    ids.put(p[1] + "/" + p[2], nextId++);
                }
            }
            for (String line : rTxt) {
                String[] p = line.trim().split(" ", 4);
                if (p.length < 4 || !p[0].equals("int") || !p[1].equals("styleable")) continue;
                for (Map.Entry<String, String[]> array : arrays.entrySet()) {
                    String attr = p[2].startsWith(array.getKey() + "_") ? p[2].substring(array.getKey().length() + 1) : null;
                    if (attr != null && !attr.startsWith("android_") && ids.containsKey("attr/" + attr)) {
                        // For "int styleable View_color 2" with array View, element 2 becomes the
                        // id of attr/color, such as "0x7f010005". An attr without an id keeps its
                        // R.txt value.
                        array.getValue()[Integer.parseInt(p[3].trim())] = String.format("0x%08x", ids.get("attr/" + attr));
                    }
                }
            }
            // The TreeMap writes the nested classes sorted by type name.
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String line : rTxt) {
                String[] p = line.trim().split(" ", 4);
                if (p.length < 4) continue;
                // Arrays are rewritten with the patched values, styleable ints keep their index,
                // and every other entry takes the id assigned in the first pass.
                String value = p[0].equals("int[]") ? "{ " + String.join(", ", arrays.get(p[2])) + " }"
                        : p[1].equals("styleable") ? p[3].trim() : String.format("0x%08x", ids.get(p[1] + "/" + p[2]));
                types.computeIfAbsent(p[1], t -> new StringBuilder())
                        .append("    public static ").append(p[0]).append(' ').append(p[2]).append(" = ").append(value).append(";\n");
            }
            StringBuilder java = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
            types.forEach((type, body) -> java.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
            Path file = Files.createDirectories(src.resolve(pkg.replace('.', '/'))).resolve("R.java");
            Files.writeString(file, java.append("}\n"));
            sources.add(file.toString());
        }
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", out.toString()));
        // The TreeSet sorts the paths and drops duplicates: two AARs with one package write the
        // same R.java, so the later one wins and it compiles once.
        javac.addAll(new TreeSet<>(sources));
        // Null arguments make the compiler use System.in, System.out and System.err, and a
        // non-zero result means it failed.
        if (!sources.isEmpty() && ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("R classes did not compile");
        }
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), "UTF-8");
    }

    private static void unjar(InputStream in, Path out) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            Path target = out.resolve(e.getName()).normalize();
            // An entry whose normalized path falls outside the class folder, such as one named
            // with "../", is skipped.
            if (!target.startsWith(out)) continue;
            if (e.isDirectory()) {
                Files.createDirectories(target);
            } else {
                Files.createDirectories(target.getParent());
                // Copying from the ZipInputStream reads only the current entry, and
                // REPLACE_EXISTING lets a later jar overwrite a class an earlier one wrote.
                Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
