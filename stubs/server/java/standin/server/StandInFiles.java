// Part of the stand-in for the app's servers: the hosts file, key and trust store that let the
// app's fixed lookup hosts reach it.
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The files the stand-in server needs on disk, made at run time (nothing binary is committed):
 * a hosts file that maps the two fixed lookup hosts to 127.0.0.1, the server's self-made key and
 * certificate (SAN dns:api.example, dns:baseurl.example) in {@code server.p12}, and a PKCS12 trust
 * store holding that certificate in {@code truststore.p12}. The JVM that runs the app reads the
 * hosts file and the trust store through -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore.
 */
public final class StandInFiles {

    public static final String PASSWORD = "changeit";
    public static final String HOSTS = "hosts";
    public static final String TRUST_STORE = "truststore.p12";
    public static final String KEY_STORE = "server.p12";
    static final String ALIAS = "standin";
    static final List<String> LOOKUP_HOSTS = Arrays.asList("api.example", "baseurl.example");

    private StandInFiles() {
    }

    /** The folder of the files: the system property {@code standin.dir} (set by the build), else {@code target/standin}. */
    public static File defaultDir() {
        return new File(System.getProperty("standin.dir", "target/standin"));
    }

    /**
     * Writes {@code hosts}, and {@code server.p12} + {@code truststore.p12} unless both exist
     * already (they are made together, so they always match).
     */
    public static synchronized void prepare(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        StringBuilder hosts = new StringBuilder("127.0.0.1 localhost");
        for (String host : LOOKUP_HOSTS) {
            hosts.append(' ').append(host);
        }
        hosts.append('\n');
        write(new File(dir, HOSTS), hosts.toString().getBytes(StandardCharsets.US_ASCII));

        File keyStore = new File(dir, KEY_STORE);
        File trustStore = new File(dir, TRUST_STORE);
        if (keyStore.isFile() && trustStore.isFile()) {
            return;
        }
        File cert = new File(dir, "server.crt");
        keyStore.delete();
        trustStore.delete();
        cert.delete();
        String san = "SAN=dns:" + String.join(",dns:", LOOKUP_HOSTS);
        keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=api.example, O=Stand-in", "-ext", san,
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD, "-noprompt");
        keytool("-exportcert", "-alias", ALIAS, "-rfc", "-file", cert.getPath(),
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        keytool("-importcert", "-alias", ALIAS, "-file", cert.getPath(), "-noprompt",
                "-keystore", trustStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        cert.delete();
    }

    /** An SSL context serving the key of {@code server.p12} in dir (SunJSSE, whatever else is installed). */
    static SSLContext serverContext(File dir) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, KEY_STORE))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt first; the JDK's TLS tables, built at the first handshake, would
        // then ask it for EC curves it lacks (ExceptionInInitializerError). Build them without it.
        Provider conscrypt = Security.getProvider("Conscrypt");
        int position = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
        if (conscrypt != null) {
            Security.removeProvider(conscrypt.getName());
        }
        try {
            context.createSSLEngine();
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, position);
            }
        }
        return context;
    }

    private static void keytool(String... args) throws IOException {
        String tool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath();
        String[] command = new String[args.length + 1];
        command[0] = new File(tool).canExecute() ? tool : "keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = readAll(process.getInputStream());
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool " + args[0] + " failed: " + new String(output, StandardCharsets.UTF_8));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }

    /** A zip holding the given entries (name -> bytes), in their order. */
    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void write(File file, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** {@code java standin.server.StandInFiles dir}: writes the files (the build runs it). */
    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        prepare(dir);
        System.out.println("stand-in files ready in " + dir.getAbsolutePath());
    }
}
