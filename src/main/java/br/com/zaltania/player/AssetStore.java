package br.com.zaltania.player;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.util.AtomicFile;

import br.com.zaltania.player.xmds.RequiredFile;
import br.com.zaltania.player.xmds.XmdsClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

final class AssetStore {
    private static final int MAX_METADATA = 16 * 1024 * 1024;
    private static final String SCHEDULE = ".schedule.xml";
    private static final String FINGERPRINT = ".fingerprint";
    private final File root;
    private final AtomicFile pointer;
    private final AtomicFile revoked;

    AssetStore(Context context, String namespace) {
        root = new File(context.getFilesDir(), "media/" + namespace);
        pointer = new AtomicFile(new File(root, "active"));
        revoked = new AtomicFile(new File(root, "revoked"));
    }

    Snapshot load() throws IOException {
        if (revoked.getBaseFile().isFile() || !pointer.getBaseFile().isFile()) return null;
        String name;
        try (var input = pointer.openRead()) { name = read(input, 128).trim(); }
        if (!name.matches("gen-[a-f0-9]{32}")) throw new IOException("Referência de cache inválida.");
        var directory = new File(root, name);
        return new Snapshot(directory, read(new File(directory, SCHEDULE)), read(new File(directory, FINGERPRINT)).trim());
    }

    Collection stage(XmdsClient client, List<RequiredFile> required, String schedule, Snapshot previous) throws IOException {
        ensureRoot();
        var files = new HashMap<String, RequiredFile>();
        var conflicting = new HashSet<String>();
        for (var file : required) {
            checkName(file.name());
            var existing = files.putIfAbsent(file.name(), file);
            if (existing != null && !sameContent(existing, file)) conflicting.add(file.name());
        }
        var fingerprint = new StringBuilder("2:").append(PlayerSettings.digest(schedule));
        var ordered = new ArrayList<>(files.values());
        ordered.sort(Comparator.comparing(RequiredFile::name));
        for (var file : ordered) fingerprint.append('\n').append(file.name()).append('\t')
            .append(file.size()).append('\t').append(file.md5()).append('\t').append(file.updatedAtSeconds()).append('\t')
            .append(file.updateIntervalSeconds()).append('\t').append(file.layoutCode());
        var inventoryFingerprint = PlayerSettings.digest(fingerprint.toString());
        var checkedAt = System.currentTimeMillis();
        var sameSchedule = previous != null && previous.fingerprint().equals(inventoryFingerprint);
        if (conflicting.isEmpty() && sameSchedule && files.values().stream().allMatch(file -> {
            var target = new File(previous.directory(), file.name());
            return usableSize(file, target) && (hasHash(file) || fresh(file, target, checkedAt));
        })) return new Collection(previous, Set.copyOf(files.keySet()), 0, "");
        var generationId = UUID.randomUUID().toString().replace("-", "");
        var staging = new File(root, "tmp-" + generationId);
        var generation = new File(root, "gen-" + generationId);
        if (!staging.mkdir()) throw new IOException("Falha ao preparar o cache de mídia.");
        // Stays true while the staged content is identical to the previous generation.
        boolean equivalent = sameSchedule;
        try {
            var complete = new HashSet<String>();
            var firstIssue = "";
            ordered.sort(Comparator.comparingInt(AssetStore::downloadPriority).thenComparing(RequiredFile::name));
            for (var file : ordered) {
                if (Thread.currentThread().isInterrupted()) throw new IOException("Sincronização cancelada.");
                if (conflicting.contains(file.name())) {
                    equivalent = false;
                    if (firstIssue.isEmpty()) firstIssue = "O CMS retornou arquivos diferentes com o mesmo nome.";
                    continue;
                }
                var target = new File(staging, file.name());
                var source = previous == null ? null : new File(previous.directory(), file.name());
                boolean reusable = false;
                try {
                    reusable = source != null && usableSize(file, source) && (hasHash(file)
                        ? matchesDigest(file, source)
                        : (sameSchedule && fresh(file, source, checkedAt)));
                    if (reusable) linkOrCopy(source, target);
                    else {
                        client.download(file, target);
                        if (!usableSize(file, target) || hasHash(file) && !matchesDigest(file, target)) {
                            throw new IOException("O arquivo baixado diverge do inventário do CMS.");
                        }
                        if (!equivalent || source == null || !source.isFile()
                            || source.length() != target.length()
                            || !Arrays.equals(digest(source, "SHA-256"), digest(target, "SHA-256"))) equivalent = false;
                        else source.setLastModified(checkedAt);
                    }
                    complete.add(file.name());
                } catch (XmdsClient.RateLimitedException exception) {
                    throw exception;
                } catch (IOException exception) {
                    target.delete();
                    if (file.type().equals("widget") && source != null && usableSize(file, source)) {
                        linkOrCopy(source, target);
                        target.setLastModified(source.lastModified());
                    } else if (source != null && source.isFile()) equivalent = false;
                    if (firstIssue.isEmpty()) firstIssue = "Falha em " + file.name() + ". " + exception.getMessage();
                }
            }
            var pending = files.size() - complete.size();
            if (equivalent) return new Collection(previous, Set.copyOf(complete), pending, firstIssue);
            write(new File(staging, SCHEDULE), schedule);
            write(new File(staging, FINGERPRINT), inventoryFingerprint);
            writeLayoutCodes(staging, ordered, complete);
            writeMediaNames(staging, ordered, complete);
            if (!staging.renameTo(generation)) throw new IOException("Falha ao finalizar o cache de mídia.");
            return new Collection(new Snapshot(generation, schedule, inventoryFingerprint), Set.copyOf(complete), pending, firstIssue);
        } finally { remove(staging); }
    }

    long availableBytes() {
        return (root.exists() ? root : root.getParentFile().getParentFile()).getUsableSpace();
    }

    Set<String> verifiedNames(List<RequiredFile> required, Snapshot snapshot) {
        var verified = new HashSet<String>();
        var conflicting = new HashSet<String>();
        var seen = new HashMap<String, RequiredFile>();
        for (var file : required) {
            var duplicate = seen.putIfAbsent(file.name(), file);
            if (duplicate != null && !sameContent(duplicate, file)) conflicting.add(file.name());
            var target = new File(snapshot.directory(), file.name());
            try {
                if (hasHash(file) && usableSize(file, target) && matchesDigest(file, target)) verified.add(file.name());
            } catch (IOException ignored) { verified.remove(file.name()); }
        }
        verified.removeAll(conflicting);
        return verified;
    }

    void publish(Snapshot snapshot) throws IOException {
        var output = pointer.startWrite();
        try {
            output.write(snapshot.directory().getName().getBytes(StandardCharsets.UTF_8));
            pointer.finishWrite(output);
            revoked.delete();
        } catch (IOException exception) {
            pointer.failWrite(output);
            throw exception;
        }
    }

    void revoke() throws IOException {
        ensureRoot();
        var output = revoked.startWrite();
        try {
            output.write(1);
            revoked.finishWrite(output);
            pointer.delete();
        } catch (IOException exception) {
            revoked.failWrite(output);
            pointer.delete();
            throw exception;
        }
    }

    void prune(Snapshot active, Snapshot previous) {
        var files = root.listFiles();
        if (files == null) return;
        for (var file : files) {
            var name = file.getName();
            if ((name.startsWith("tmp-") || name.startsWith("gen-"))
                && (active == null || !file.equals(active.directory()))
                && (previous == null || !file.equals(previous.directory()))) remove(file);
        }
    }

    private void ensureRoot() throws IOException {
        if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory()) {
            throw new IOException("Armazenamento do player indisponível.");
        }
    }

    private static void checkName(String name) throws IOException {
        if (name == null || name.trim().isEmpty() || name.length() > 240 || name.startsWith(".")
            || name.contains("/") || name.contains("\\") || name.contains("\u0000")) {
            throw new IOException("O inventário contém um nome de arquivo inválido.");
        }
    }

    private static boolean hasHash(RequiredFile file) {
        return file.md5() != null && file.md5().matches("(?i)[a-f0-9]{32}");
    }

    private static boolean usableSize(RequiredFile remote, File local) { return local.isFile() && (remote.size() < 0 || remote.size() == local.length()); }

    private static boolean fresh(RequiredFile remote, File local, long checkedAt) {
        var modified = local.lastModified();
        if (modified <= 0 || modified > checkedAt) return false;
        if (remote.updatedAtSeconds() > 0 && modified / 1000 < remote.updatedAtSeconds()) return false;
        return remote.updateIntervalSeconds() > 0 ? (checkedAt - modified) / 1000 < remote.updateIntervalSeconds() : remote.updatedAtSeconds() > 0;
    }

    private static boolean sameContent(RequiredFile first, RequiredFile second) {
        return first.equals(second) || hasHash(first) && hasHash(second)
            && first.md5().equalsIgnoreCase(second.md5()) && first.size() == second.size();
    }

    private static boolean matchesDigest(RequiredFile remote, File local) throws IOException {
        var expected = new byte[16];
        var hash = remote.md5().toLowerCase(Locale.ROOT);
        for (int i = 0; i < expected.length; i++) expected[i] = (byte) Integer.parseInt(hash.substring(i * 2, i * 2 + 2), 16);
        return Arrays.equals(expected, digest(local, "MD5"));
    }

    private static byte[] digest(File file, String algorithm) throws IOException {
        try (var input = new FileInputStream(file)) {
            var digest = MessageDigest.getInstance(algorithm);
            var buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            return digest.digest();
        } catch (NoSuchAlgorithmException exception) { throw new IllegalStateException(exception); }
    }

    private static void linkOrCopy(File source, File target) throws IOException {
        try {
            Os.link(source.getPath(), target.getPath());
        } catch (ErrnoException linkFailure) {
            try (var input = new FileInputStream(source); var output = new FileOutputStream(target)) {
                var buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                output.getFD().sync();
            }
        }
    }

    private static String read(File file) throws IOException {
        try (var input = new FileInputStream(file)) { return read(input, MAX_METADATA); }
    }

    private static String read(InputStream input, int maximumBytes) throws IOException {
        var buffer = new ByteArrayOutputStream();
        var block = new byte[8 * 1024];
        int read;
        while ((read = input.read(block)) != -1) {
            if (buffer.size() + read > maximumBytes) throw new IOException("Metadados do cache excedem o limite.");
            buffer.write(block, 0, read);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void write(File file, String content) throws IOException {
        try (var output = new FileOutputStream(file)) {
            output.write(content.getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
    }

    private static void writeLayoutCodes(File directory, List<RequiredFile> required, Set<String> complete) throws IOException {
        var values = new Properties();
        for (var file : required) {
            var code = file.layoutCode();
            if (complete.contains(file.name()) && file.type().equals("layout") && code != null
                && !code.trim().isEmpty() && code.length() <= 240 && file.name().matches("[0-9]+\\.xlf")) {
                values.putIfAbsent(code, file.name().substring(0, file.name().length() - 4));
            }
        }
        writeProperties(directory, ".layout-codes", values);
    }

    private static void writeMediaNames(File directory, List<RequiredFile> required, Set<String> complete) throws IOException {
        var values = new Properties();
        for (var file : required) if (complete.contains(file.name()) && file.id().matches("[0-9]{1,20}")
            && (file.type().equals("media") || file.type().equals("dependency")))
            values.putIfAbsent("media." + file.id(), file.name());
        writeProperties(directory, ".content-names", values);
    }

    private static void writeProperties(File directory, String name, Properties values) throws IOException {
        if (values.isEmpty()) return;
        try (var output = new FileOutputStream(new File(directory, name))) {
            values.store(output, "ZaltaNia");
            output.getFD().sync();
        }
    }

    private static int downloadPriority(RequiredFile file) {
        return switch (file.type()) {
            case "layout" -> 0;
            case "media", "dependency" -> 1;
            default -> 2;
        };
    }

    private static void remove(File file) {
        var children = file.listFiles();
        if (children != null) for (var child : children) remove(child);
        file.delete();
    }

    record Snapshot(File directory, String schedule, String fingerprint) {
        /**
         * Same 31-multiplier fold with no seed; null fields hash to 0.
         */
        public static int combine(Object first, Object second, Object third) {
            return (Objects.hashCode(first) * 31 + Objects.hashCode(second)) * 31 + Objects.hashCode(third);
        }
    }
    record Collection(Snapshot snapshot, Set<String> complete, int pending, String firstIssue) {
        /**
         * Pairs values with the semicolon-separated names by position, e.g. "Snapshot[a=1, b=2]".
         */
        public static String toStringOf(Object[] values, Class recordClass, String recordFields) {
            String[] fields;
            // "".split(";") returns one empty name, so without this check an empty list would print a
            // stray "=value" entry.
            if (recordFields.length() == 0) {
                fields = new String[0];
            } else {
                fields = recordFields.split(";");
            }

            StringBuilder stringBuilder = new StringBuilder(recordClass.getSimpleName()).append("[");
            for (int i = 0; i < fields.length; ++i) {
                final String field = fields[i];
                stringBuilder.append(field).append("=").append(values[i]);
                if (i != fields.length - 1) {
                    stringBuilder.append(", ");
                }
            }
            return stringBuilder.append("]").toString();
        }

        /**
         * Folds the seed and three hashes with multiplier 31; a null value counts as 0.
         */
        public static int combine(int seed, Object first, Object second, Object third) {
            return (((seed * 31) + Objects.hashCode(first)) * 31 + Objects.hashCode(second)) * 31 + Objects.hashCode(third);
        }
    }
}
