/*
 * Installs a bundled webOS package onto an LG TV in Developer Mode, and finds such a TV on the
 * local network. startInstall runs on one background thread and works in four stages: it downloads
 * the TV's private key over HTTP from the key server port, opens an SSH session on the developer
 * port using that key and the user's passphrase, uploads the package asset by SFTP, and then runs
 * luna-send over exec channels to install, verify and launch it. scanSubnetForLgTv probes the
 * device's local IPv4 range for a host with the key server port open. Both entry points post every
 * callback to the main looper.
 */
package one.uplay.tv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class LgInstaller {
    private static final String TAG = "LgInstaller";
    /**
     * SSH port of the TV's developer service; used only for the JSch session.
     */
    private static final int SSH_PORT = 9922;
    /**
     * Key server port: downloadKey fetches the private key here, and the subnet scan treats any
     * host with this port open as the TV.
     */
    private static final int KEY_PORT = 9991;

    /**
     * Callbacks arrive on the main thread. Progress moves through 15, 40, 60, 80 and 95, and an
     * install run posts at most one of onSuccess or onError.
     */
    public interface InstallCallback {
        void onProgress(int progressPercent, String statusMessage);
        void onSuccess(String message);
        void onError(String errorMessage);
    }

    /**
     * Returns at once; the work runs on a fresh single-thread executor. That executor is shut down
     * right after the task is queued, so its thread ends when the task finishes.
     */
    public static void startInstall(Context context, String tvIp, String passphrase, InstallCallback callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> {
            Session session = null;
            try {
                // Input is checked inside the task, so a bad IP or passphrase reaches the caller
                // through onError rather than as a thrown exception. After trimming, the
                // passphrase must have at least 6 characters.
                if (tvIp == null || tvIp.trim().isEmpty()) throw new Exception("Informe o IP da TV LG (ex: 192.168.1.50).");
                if (passphrase == null || passphrase.trim().length() < 6) throw new Exception("Informe a Passphrase de 6 caracteres mostrada na TV.");

                String trimmedIp = tvIp.trim();
                String trimmedPassphrase = passphrase.trim();

                mainHandler.post(() -> callback.onProgress(15, "Obtendo chave de segurança da TV (" + trimmedIp + ")..."));

                // Step 1: Download SSH key from TV (Port 9991)
                byte[] sshKey = downloadKey(trimmedIp);
                // downloadKey already throws on a non-200 reply; this also rejects a 200 reply
                // with an empty body.
                if (sshKey == null || sshKey.length == 0) {
                    throw new Exception("Não foi possível obter a chave da TV. Verifique se o 'Key Server' está 'ON' no app Developer Mode da TV.");
                }

                mainHandler.post(() -> callback.onProgress(40, "Autenticando conexão SSH com a TV..."));

                // Step 2: Connect to the LG TV's built in SSH server (Port 9922)
                JSch.setConfig("server_host_key", "ssh-rsa,rsa-sha2-512,rsa-sha2-256,ecdsa-sha2-nistp256,ecdsa-sha2-nistp384,ecdsa-sha2-nistp521");
                JSch.setConfig("PubkeyAcceptedAlgorithms", "ssh-rsa,rsa-sha2-512,rsa-sha2-256");
                JSch.setConfig("PubkeyAcceptedKeyTypes", "ssh-rsa,rsa-sha2-512,rsa-sha2-256");

                JSch jsch = new JSch();
                jsch.removeAllIdentity();
                // The key bytes are the private key. No public key is passed, and the trimmed
                // passphrase decrypts the key. "webos_rsa" is only the identity's label.
                jsch.addIdentity("webos_rsa", sshKey, null, trimmedPassphrase.getBytes(StandardCharsets.UTF_8));

                session = jsch.getSession("prisoner", trimmedIp, SSH_PORT);
                Properties config = new Properties();
                // The host key is accepted without a known_hosts entry.
                config.put("StrictHostKeyChecking", "no");
                config.put("server_host_key", "ssh-rsa,rsa-sha2-512,rsa-sha2-256,ecdsa-sha2-nistp256,ecdsa-sha2-nistp384,ecdsa-sha2-nistp521");
                config.put("PubkeyAcceptedAlgorithms", "ssh-rsa,rsa-sha2-512,rsa-sha2-256");
                config.put("PubkeyAcceptedKeyTypes", "ssh-rsa,rsa-sha2-512,rsa-sha2-256");

                // For each list, SSH negotiation takes the first entry here that the server also
                // offers, so the order sets the preference.
                config.put("kex", "diffie-hellman-group14-sha256,diffie-hellman-group14-sha1,diffie-hellman-group1-sha1,diffie-hellman-group-exchange-sha256,diffie-hellman-group-exchange-sha1,ecdh-sha2-nistp256,ecdh-sha2-nistp384,ecdh-sha2-nistp521");
                config.put("cipher.s2c", "aes128-ctr,aes192-ctr,aes256-ctr,aes128-cbc,3des-cbc,blowfish-cbc,aes192-cbc,aes256-cbc");
                config.put("cipher.c2s", "aes128-ctr,aes192-ctr,aes256-ctr,aes128-cbc,3des-cbc,blowfish-cbc,aes192-cbc,aes256-cbc");
                config.put("mac.s2c", "hmac-sha1,hmac-sha2-256,hmac-sha2-512,hmac-sha1-96,hmac-md5");
                config.put("mac.c2s", "hmac-sha1,hmac-sha2-256,hmac-sha2-512,hmac-sha1-96,hmac-md5");
                config.put("PreferredAuthentications", "publickey,password,keyboard-interactive");

                session.setConfig(config);
                // setTimeout bounds socket reads for the whole session, and connect(15000) bounds
                // the handshake. A connect failure is rethrown with a user-facing hint and the
                // original message appended.
                session.setTimeout(15000);
                try {
                    session.connect(15000);
                } catch (Exception e) {
                    throw new Exception("Falha na conexão SSH com a TV: confira se a Passphrase está correta e a TV ligada no mesmo Wi-Fi (" + e.getMessage() + ")");
                }

                mainHandler.post(() -> callback.onProgress(60, "Enviando pacote oficial uPlay para a TV..."));

                // Ensure temp directory is clean and writable
                String mkdirCmd = "rm -rf /media/developer/temp/* ; mkdir -p /media/developer/temp";
                try {
                    executeCommand(session, mkdirCmd, 4000);
                } catch (Exception ignore) {}

                ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
                sftp.connect(10000);
                try {
                    // Fails harmlessly when the folder already exists, so the error is swallowed.
                    sftp.mkdir("/media/developer/temp");
                } catch (Exception ignored) {}

                // Push asset stream
                String remotePath = "/media/developer/temp/com.example.stream.ipk";
                // The asset is read from the APK. The stream is closed by try-with-resources, and
                // the SFTP channel is closed by finally even when put fails, while the SSH session
                // stays open for the commands that follow.
                try (InputStream inputStream = context.getAssets().open("com.example.stream.ipk")) {
                    sftp.put(inputStream, remotePath);
                } finally {
                    sftp.disconnect();
                }

                // Ensure readable
                try {
                    // Ignored on failure; the install command alone decides the outcome.
                    executeCommand(session, "chmod 777 " + remotePath, 4000);
                } catch (Exception ignore) {}

                mainHandler.post(() -> callback.onProgress(80, "Instalando uPlay no sistema webOS da TV..."));

                // Pick the available luna-send binary, then run the webOS install command over SSH
                String lunaCmd = "/usr/bin/luna-send-pub";
                try {
                    String check = executeCommand(session, "which luna-send-pub || which luna-send", 3000).trim();
                    // luna-send-pub is tested first because "luna-send" is a substring of it. For
                    // example, output "/usr/bin/luna-send" falls through to the second branch.
                    if (check.contains("luna-send-pub")) {
                        lunaCmd = "/usr/bin/luna-send-pub";
                    } else if (check.contains("luna-send")) {
                        lunaCmd = "/usr/bin/luna-send";
                    }
                } catch (Exception ignore) {}

                // The payload asks for status updates, and executeCommand returns as soon as a
                // final status marker appears or 35 s pass.
                String installCmd = lunaCmd + " -i 'luna://com.webos.appInstallService/dev/install' '{\"id\":\"com.ares.defaultName\",\"ipkUrl\":\"" + remotePath + "\",\"subscribe\":true}'";
                String resp = executeCommand(session, installCmd, 35000);

                Log.d(TAG, "Install output: " + resp);
                // "installed" is matched case-sensitively here, but executeCommand matches it
                // case-insensitively when deciding to stop early.
                boolean success = resp.contains("SUCCESS") || resp.contains("installed");

                // Fallback to the app's own id if the install with com.ares.defaultName is rejected
                if (!success) {
                    // Retries with -f and the package's own id. Its output is appended to resp, so
                    // the checks below see both attempts.
                    String installCmdAlt = lunaCmd + " -i -f 'luna://com.webos.appInstallService/dev/install' '{\"id\":\"com.example.stream\",\"ipkUrl\":\"" + remotePath + "\",\"subscribe\":true}'";
                    String respAlt = executeCommand(session, installCmdAlt, 25000);
                    Log.d(TAG, "Alt install output: " + respAlt);
                    if (!respAlt.isEmpty()) {
                        resp += "\n" + respAlt;
                    }
                }

                // Final validation by listing installed apps to see if it's registered
                String listCmd = lunaCmd + " -n 1 'luna://com.webos.applicationManager/dev/listApps' '{}'";
                String apps = executeCommand(session, listCmd, 8000);
                Log.d(TAG, "List apps output: " + apps);

                boolean appFound = apps.contains("com.example.stream");
                // Passes if the app is listed or either install output carried a success marker.
                if (appFound || resp.contains("SUCCESS") || resp.contains("installed")) {
                    mainHandler.post(() -> callback.onProgress(95, "Iniciando uPlay na sua TV LG..."));

                    // Launch the newly installed app automatically
                    String launchCmd = lunaCmd + " -n 1 'luna://com.webos.applicationManager/launch' '{\"id\":\"com.example.stream\"}'";
                    String launchResp = executeCommand(session, launchCmd, 8000);
                    Log.d(TAG, "Launch output: " + launchResp);

                    // Only an explicit "returnValue":false counts as a failed launch. The retry
                    // always uses /usr/bin/luna-send with -f, whatever lunaCmd was chosen. If the
                    // retry also fails, the run ends in onError even though the app was installed.
                    if (launchResp.contains("\"returnValue\":false")) {
                        // Fallback direct launch
                        String fallbackResp = executeCommand(session, "/usr/bin/luna-send -n 1 -f 'luna://com.webos.applicationManager/launch' '{\"id\":\"com.example.stream\"}'", 5000);
                        if (fallbackResp.contains("\"returnValue\":false")) throw new Exception("TV retornou: " + fallbackResp.trim());
                    }

                    session.disconnect();
                    mainHandler.post(() -> callback.onSuccess("🎉 uPlay instalado e iniciado com sucesso na sua Smart TV LG!"));
                } else {
                    // Prefers the install output, then the app list, then a fixed message.
                    String details = resp.trim().isEmpty() ? apps.trim() : resp.trim();
                    if (details.isEmpty()) details = "A TV aceitou o arquivo mas não retornou confirmação de registro.";
                    throw new Exception("TV retornou: " + details);
                }

            } catch (Exception e) {
                Log.e(TAG, "Error installing on LG TV", e);
                // Exceptions without a message still give the user a generic text.
                mainHandler.post(() -> callback.onError(e.getMessage() != null ? e.getMessage() : "Erro na instalação."));
            } finally {
                // Runs on every exit, so the session is also closed after errors.
                if (session != null) session.disconnect();
            }
        });
        executor.shutdown();
    }

    private static byte[] downloadKey(String ip) throws Exception {
        URL url = new URL("http://" + ip + ":" + KEY_PORT + "/webos_rsa");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(6000);
        conn.setReadTimeout(6000);
        conn.setRequestMethod("GET");
        
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new Exception("Código HTTP " + code + " ao baixar chave de segurança da TV.");
        }
        
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Runs one command and returns its combined output; stdout and stderr share a single buffer,
     * so their text interleaves. It polls every 150 ms until the channel closes, timeoutMs passes,
     * or a final status marker appears. A timeout does not throw; it just returns whatever was
     * collected. Channel connect has its own 10 s limit.
     */
    private static String executeCommand(Session session, String command, int timeoutMs) throws Exception {
        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        channel.setCommand(command);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        channel.setOutputStream(out);
        channel.setErrStream(out);
        channel.connect(10000);

        long start = System.currentTimeMillis();
        while (!channel.isClosed()) {
            if (System.currentTimeMillis() - start >= timeoutMs) break;
            String currentOut = out.toString(StandardCharsets.UTF_8.name());
            // Stop early once the output shows a final install or error status
            if (currentOut.toLowerCase().contains("installed") || currentOut.contains("\"status\":\"SUCCESS\"") || currentOut.contains("\"status\":\"FAILED\"") || currentOut.contains("\"returnValue\":false")) {
                Thread.sleep(400); // small wait for final stable string
                break;
            }
            Thread.sleep(150);
        }
        channel.disconnect();
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * A found TV produces onTvFound followed by onScanComplete(true) in one posted task. No
     * prefix, or no open port, produces onScanComplete(false).
     */
    public interface ScanCallback {
        void onTvFound(String ip);
        void onScanComplete(boolean found);
    }

    /**
     * Probes hosts .1 to .254 of the local prefix on the key port with a 350 ms connect timeout,
     * using 32 threads. For example, 254 hosts over 32 threads is 8 rounds of at most 350 ms each,
     * about 2.8 s, which fits inside the 3 s wait below.
     */
    public static void scanSubnetForLgTv(ScanCallback callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> {
            String subnetPrefix = getSubnetPrefix();
            if (subnetPrefix == null) {
                mainHandler.post(() -> callback.onScanComplete(false));
                return;
            }

            ExecutorService pool = Executors.newFixedThreadPool(32);
            final AtomicBoolean tvFound = new AtomicBoolean(false);

            for (int i = 1; i <= 254; i++) {
                final String ip = subnetPrefix + i;
                pool.execute(() -> {
                    // Tasks that start after a hit skip their probe; probes already connecting
                    // still finish.
                    if (tvFound.get()) return;
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(ip, KEY_PORT), 350);
                        // Key server port is open: treat this host as the TV
                        if (!tvFound.getAndSet(true)) {
                            mainHandler.post(() -> {
                                callback.onTvFound(ip);
                                callback.onScanComplete(true);
                            });
                        }
                    } catch (Exception ignore) {
                    }
                });
            }

            pool.shutdown();
            try {
                pool.awaitTermination(3, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {}

            if (!tvFound.get()) {
                mainHandler.post(() -> callback.onScanComplete(false));
            }
        });
        executor.shutdown();
    }

    private static String getSubnetPrefix() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (intf.isLoopback() || !intf.isUp()) continue;
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress() && addr.getAddress().length == 4) {
                        String sAddr = addr.getHostAddress();
                        if (sAddr.startsWith("192.168.") || sAddr.startsWith("10.") || sAddr.startsWith("172.")) {
                            return sAddr.substring(0, sAddr.lastIndexOf('.') + 1);
                        }
                    }
                }
            }
        } catch (Exception ignore) {}
        return null;
    }
}
