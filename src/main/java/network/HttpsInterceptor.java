package network;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Keeps calls on TLS: a request that is not https, or a reply that came without a handshake
 * showing a server certificate, fails. Hosts matching ignoreCertificatePattern (a regular
 * expression) and URLs starting with ignoreCertificateUrl are let through without the check.
 */
public class HttpsInterceptor implements Interceptor {

    private final Pattern ignoreCertificatePattern;
    private final String ignoreCertificateUrl;

    public HttpsInterceptor(String ignoreCertificatePattern, String ignoreCertificateUrl) {
        this.ignoreCertificatePattern = ignoreCertificatePattern == null || ignoreCertificatePattern.isEmpty()
                ? null : Pattern.compile(ignoreCertificatePattern);
        this.ignoreCertificateUrl = ignoreCertificateUrl == null ? "" : ignoreCertificateUrl;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = request.url();
        if (isIgnored(url)) {
            return chain.proceed(request);
        }
        if (!url.isHttps()) {
            throw new IOException("Refused a call that is not https: " + url.host());
        }
        Response response = chain.proceed(request);
        Handshake handshake = response.handshake();
        if (handshake == null || handshake.peerCertificates().isEmpty()) {
            response.close();
            throw new SSLPeerUnverifiedException("No server certificate from " + url.host());
        }
        return response;
    }

    private boolean isIgnored(HttpUrl url) {
        if (ignoreCertificatePattern != null && ignoreCertificatePattern.matcher(url.host()).matches()) {
            return true;
        }
        return !ignoreCertificateUrl.isEmpty() && url.toString().startsWith(ignoreCertificateUrl);
    }
}
