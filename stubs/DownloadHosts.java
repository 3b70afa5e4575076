// Stand-in for the launcher's download hosts, which can't be reached here: an HTTPS file server on
// 127.0.0.1 that serves one folder at every host name, since stubs/download-hosts points them all
// here. Run as root for port 443, after the build has made the folder and keystore:
//   java stubs/DownloadHosts.java target/stubs/www target/stubs/hosts.p12 stand-in
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.sun.net.httpserver.SimpleFileServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DownloadHosts {
  public static void main(String[] args) throws Exception {
    var root = Path.of(args[0]).toAbsolutePath();
    var password = args[2].toCharArray();
    var keyStore = KeyStore.getInstance("PKCS12");
    try (var input = new FileInputStream(args[1])) {
      keyStore.load(input, password);
    }
    var keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    var tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);

    var server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", SimpleFileServer.createFileHandler(root));
    server.start();
    System.out.println("Serving " + root + " at https://127.0.0.1:443");
  }
}
