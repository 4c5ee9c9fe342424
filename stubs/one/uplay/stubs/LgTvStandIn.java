/*
 * Stand-in for an LG webOS TV in developer mode (a device, not part of the app), doing for real
 * what LgInstaller needs of one. On the given address it runs the key server (HTTP, port 9991)
 * that serves /webos_rsa, an RSA private key encrypted with a 6-character passphrase that it
 * makes at start and shows, as the TV shows it on screen; and an SSH server (port 9922) for the
 * user "prisoner" that accepts only that key, serves SFTP under a folder of its own standing for
 * the TV's file system (/media/developer/temp inside it), and answers the commands LgInstaller
 * sends: rm/mkdir, chmod, which, and luna-send/luna-send-pub for appInstallService/dev/install
 * (the uploaded file must be a webOS package; its appinfo.json id gets registered),
 * applicationManager/dev/listApps and applicationManager/launch (refused for an id not installed).
 *
 * On its own: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=one.uplay.stubs.LgTvStandIn -Dexec.arguments=127.0.0.1
 */
package one.uplay.stubs;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.ar.ArArchiveEntry;
import org.apache.commons.compress.archivers.ar.ArArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public final class LgTvStandIn implements AutoCloseable {
    public static final int KEY_PORT = 9991;
    public static final int SSH_PORT = 9922;
    private static final String TEMP = "/media/developer/temp";
    /** What the TV shows on screen for the key. */
    public final String passphrase;
    /** The TV's file system. */
    public final Path root;
    public final Set<String> installedApps = ConcurrentHashMap.newKeySet();
    public final List<String> launchedApps = new CopyOnWriteArrayList<>();
    private final HttpServer keyServer;
    private final SshServer sshServer;

    public LgTvStandIn(String address) throws Exception {
        SecureRandom random = new SecureRandom();
        StringBuilder phrase = new StringBuilder();
        for (int i = 0; i < 6; i++) phrase.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
        passphrase = phrase.toString();
        root = Files.createTempDirectory("lgtv");

        KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        ByteArrayOutputStream privateKey = new ByteArrayOutputStream();
        key.writePrivateKey(privateKey, passphrase.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream publicKey = new ByteArrayOutputStream();
        key.writePublicKey(publicKey, "webos");
        Path authorizedKeys = root.resolve(".authorized_keys");
        Files.write(authorizedKeys, publicKey.toByteArray());
        Files.createDirectories(root.resolve(TEMP.substring(1)));

        InetAddress host = InetAddress.getByName(address);
        keyServer = HttpServer.create(new InetSocketAddress(host, KEY_PORT), 0);
        byte[] keyBytes = privateKey.toByteArray();
        keyServer.createContext("/webos_rsa", exchange -> {
            exchange.sendResponseHeaders(200, keyBytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(keyBytes);
            }
        });
        keyServer.start();

        sshServer = SshServer.setUpDefaultServer();
        sshServer.setHost(address);
        sshServer.setPort(SSH_PORT);
        sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root.resolve(".host_key")));
        AuthorizedKeysAuthenticator keys = new AuthorizedKeysAuthenticator(authorizedKeys);
        sshServer.setPublickeyAuthenticator((user, offered, session) -> "prisoner".equals(user) && keys.authenticate(user, offered, session));
        sshServer.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sshServer.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshServer.setCommandFactory((channel, command) -> new TvCommand(command));
        sshServer.start();
    }

    @Override
    public void close() throws IOException {
        keyServer.stop(0);
        sshServer.stop(true);
    }

    private Path onTv(String path) {
        return root.resolve(path.startsWith("/") ? path.substring(1) : path);
    }

    /** The answer of the TV's shell to one command line. */
    String run(String line) throws Exception {
        StringBuilder out = new StringBuilder();
        // Splits on " ; " and " || " alike and runs every part, so unlike a shell, a command after
        // "||" runs even when the one before it succeeded.
        for (String command : line.split(" ; | \\|\\| ")) {
            command = command.trim();
            if (command.startsWith("rm -rf ")) {
                String target = command.substring(7);
                Path dir = onTv(target.endsWith("/*") ? target.substring(0, target.length() - 2) : target);
                if (Files.isDirectory(dir)) {
                    try (var files = Files.list(dir)) {
                        for (Path file : (Iterable<Path>) files::iterator) Files.deleteIfExists(file);
                    }
                }
            } else if (command.startsWith("mkdir -p ")) {
                Files.createDirectories(onTv(command.substring(9)));
            } else if (command.startsWith("chmod ")) {
                // Only checks that the file exists and changes no permissions, unlike chmod.
                if (!Files.exists(onTv(command.substring(command.lastIndexOf(' ') + 1)))) out.append("chmod: No such file\n");
            } else if (command.startsWith("which ")) {
                String name = command.substring(6);
                // Answers for luna-send and luna-send-pub only, and returns at once, so any later
                // commands on the line never run, unlike in a shell.
                if (name.equals("luna-send-pub") || name.equals("luna-send")) return out.append("/usr/bin/").append(name).append('\n').toString();
            } else if (command.startsWith("/usr/bin/luna-send")) {
                out.append(luna(command)).append('\n');
            } else {
                out.append("sh: ").append(command).append(": not found\n");
            }
        }
        return out.toString();
    }

    private String luna(String command) throws Exception {
        Matcher call = Pattern.compile("'luna://([^']+)' '([^']*)'").matcher(command);
        if (!call.find()) return "{\"returnValue\":false,\"errorText\":\"bad call\"}";
        String uri = call.group(1);
        JSONObject params = new JSONObject(call.group(2));
        if (uri.equals("com.webos.appInstallService/dev/install")) {
            String id = packageId(onTv(params.optString("ipkUrl")));
            if (id == null) return "{\"returnValue\":false,\"errorText\":\"not a valid package\",\"details\":{\"state\":\"install failed\"}}";
            installedApps.add(id);
            return new JSONObject().put("returnValue", true)
                    .put("details", new JSONObject().put("packageId", id).put("state", "installed")).toString();
        }
        if (uri.equals("com.webos.applicationManager/dev/listApps")) {
            JSONArray apps = new JSONArray();
            for (String id : installedApps) apps.put(new JSONObject().put("id", id));
            return new JSONObject().put("returnValue", true).put("apps", apps).toString();
        }
        if (uri.equals("com.webos.applicationManager/launch")) {
            String id = params.optString("id");
            if (!installedApps.contains(id)) return "{\"returnValue\":false,\"errorText\":\"" + id + " is not installed\"}";
            launchedApps.add(id);
            return "{\"returnValue\":true,\"processId\":\"1000\"}";
        }
        return "{\"returnValue\":false,\"errorText\":\"unknown method\"}";
    }

    /** The app id in the package's appinfo.json, or null when the file is no webOS package. */
    static String packageId(Path ipk) {
        try (ArArchiveInputStream ar = new ArArchiveInputStream(Files.newInputStream(ipk))) {
            for (ArArchiveEntry part; (part = ar.getNextEntry()) != null; ) {
                if (!part.getName().equals("data.tar.gz")) continue;
                TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(ar));
                for (TarArchiveEntry file; (file = tar.getNextEntry()) != null; ) {
                    if (file.getName().endsWith("/appinfo.json")) {
                        return new JSONObject(new String(tar.readAllBytes(), StandardCharsets.UTF_8)).getString("id");
                    }
                }
            }
        } catch (Exception notAPackage) {
            // falls through
        }
        return null;
    }

    private final class TvCommand implements Command, Runnable {
        private final String line;
        private OutputStream out;
        private ExitCallback exit;

        TvCommand(String line) {
            this.line = line;
        }

        @Override
        public void setInputStream(InputStream in) {}

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {}

        @Override
        public void setExitCallback(ExitCallback callback) {
            exit = callback;
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            new Thread(this, "lgtv-shell").start();
        }

        @Override
        public void run() {
            // The exit status stays 0 unless an exception is thrown, even after "not found" or a
            // refused install, unlike a shell, which reports the last command's status; nothing
            // goes to the error stream.
            int status = 0;
            try {
                out.write(LgTvStandIn.this.run(line).getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (Exception e) {
                status = 1;
            }
            exit.onExit(status);
        }

        @Override
        public void destroy(ChannelSession channel) {}
    }

    public static void main(String[] args) throws Exception {
        LgTvStandIn tv = new LgTvStandIn(args.length > 0 ? args[0] : "127.0.0.1");
        System.out.println("LG TV stand-in: key server :" + KEY_PORT + ", SSH :" + SSH_PORT + ", passphrase " + tv.passphrase);
        Thread.currentThread().join();
    }
}
