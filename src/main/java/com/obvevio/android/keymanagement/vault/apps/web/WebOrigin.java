package com.obvevio.android.keymanagement.vault.apps.web;

import android.support.v4.app.Fragment;

import com.google.common.net.InternetDomainName;
import com.obvevio.android.activities.fragments.CredentialSourceWebsiteFragment;
import com.obvevio.android.keymanagement.entry.Descriptor;
import com.obvevio.android.keymanagement.entry.Label;
import com.obvevio.android.logging.Logger;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Website origin, split into scheme prefix, "www." prefix, host, port and path.
 */
public class WebOrigin extends Descriptor {

  private static final String TAG = "WebOrigin";

  private static final Pattern urlPattern =
      Pattern.compile("[-a-zA-Z0-9:%._\\+~#=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9:%_\\+.~#?&//=]*)");
  private static final Pattern urlWithSchemePattern =
      Pattern.compile("https?:\\/\\/(www\\.)?[-a-zA-Z0-9:%._\\+~#=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9:%_\\+.~#?&//=]*)");
  /**
   * Accepts an optional scheme followed by either a bracketed literal or a run of digits and dots,
   * then anything.
   */
  private static final Pattern ipAddressPattern = Pattern.compile("^(https?://)?(\\[.+\\]|[0-9\\.]+)/?:?.*");
  private static final Pattern localhostPattern = Pattern.compile("(https?:\\/\\/)?localhost(:\\d{1,5})?(/.*)?");
  private final static Pattern schemePattern = Pattern.compile("https?:\\/\\/");
  private final static Pattern wwwPattern = Pattern.compile("www\\.");
  /**
   * The patterns below are used by parse, which only accepts a match that starts at the very front
   * of the remaining text.
   */
  private final static Pattern domainPattern = Pattern.compile("[-a-zA-Z0-9@:%._\\+~#=]{2,256}\\.[a-z]{2,6}");
  /**
   * Limits each of the four octets to 0 through 255.
   */
  private final static Pattern ipv4Pattern =
      Pattern.compile("^(((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?))");
  private final static Pattern portPattern = Pattern.compile(":[0-9]{1,5}");
  private final static Pattern localhostNamePattern = Pattern.compile("localhost");

  private final String originalUrl;

  /**
   * Filled by parse. The defaults describe an origin with no scheme, no www, no port (-1) and no
   * path.
   */
  private String schemePrefix = "";
  private boolean hasWww = false;
  private String host = "";
  private int port = -1;
  private String path = "";


  /**
   * Null becomes the empty string, which isWebUrl rejects, so host ends up as "".
   */
  public WebOrigin(String urlString) {
    urlString = urlString != null ? urlString : "";
    parse(urlString);
    originalUrl = urlString;
  }

  public WebOrigin(String origin, String originalUrl) {
    origin = origin == null ? "" : origin;
    originalUrl = originalUrl == null ? "" : originalUrl;
    parse(origin);
    this.originalUrl = originalUrl != null ? originalUrl : origin;
  }

  /**
   * Accepts a string when any of four shapes fits: a bare domain or a URL with a scheme (each must
   * match in full), localhost with an optional scheme, port and path, or a leading IP-like prefix.
   * Example: "example.com/login" matches urlPattern.
   */
  public static boolean isWebUrl(String url) {
    return url != null &&
        (urlPattern.matcher(url).matches()
            || urlWithSchemePattern.matcher(url).matches()
            || localhostPattern.matcher(url).matches()
            || looksLikeIpOrHost(url));
  }

  private static boolean looksLikeIpOrHost(String url) {
    boolean matches = ipAddressPattern.matcher(url).find();
    // groupCount reports the pattern's two capture groups whatever the input, so the result rests
    // on whether find succeeds.
    int groupCount = ipAddressPattern.matcher(url).groupCount();
    return matches && groupCount == 2;
  }

  private void parse(String urlString) {
    if (!isWebUrl(urlString)) {
      host = urlString;
      return;
    }

    String strippedUrl = urlString;
    Matcher matcher = schemePattern.matcher(urlString);
    // Requiring start 0 means a scheme that appears later in the string is ignored.
    if (matcher.find() && matcher.toMatchResult().start() == 0) {
      int end = matcher.end();
      schemePrefix = urlString.substring(0, end);
      strippedUrl = urlString.substring(end);
    }
    matcher = wwwPattern.matcher(strippedUrl);
    if (matcher.find() && matcher.toMatchResult().start() == 0) {
      hasWww = true;
      strippedUrl = strippedUrl.substring(matcher.end());
    }

    matcher = domainPattern.matcher(strippedUrl);
    if (matcher.find() && matcher.toMatchResult().start() == 0) {
      host = strippedUrl.substring(0, matcher.end());
      strippedUrl = strippedUrl.substring(matcher.end());
    }

    matcher = ipv4Pattern.matcher(strippedUrl);
    if (matcher.find() && matcher.toMatchResult().start() == 0) {
      host = strippedUrl.substring(0, matcher.end());
      strippedUrl = strippedUrl.substring(matcher.end());
    }

    matcher = localhostNamePattern.matcher(strippedUrl);
    if (matcher.find() && matcher.toMatchResult().start() == 0) {
      host = strippedUrl.substring(0, matcher.end());
      strippedUrl = strippedUrl.substring(matcher.end());
    }

    // Reached when no host pattern matched at the front, so host still holds its initial empty
    // value. The whole input then becomes the host, and the scheme and www flag are cleared.
    if (host == "") {
      schemePrefix = "";
      hasWww = false;
      host = urlString;
      return;
    }

    matcher = portPattern.matcher(strippedUrl);
    if (matcher.find() && matcher.toMatchResult().start() == 0) {
      // Drops the leading colon, so ":8443" gives 8443.
      String portString = strippedUrl.substring(1, matcher.end());
      try {
        port = Integer.parseInt(portString);
      } catch (NumberFormatException exception) {
        Logger.errorWithThrowable(TAG, "Failed to parse port", exception);
      }
      strippedUrl = strippedUrl.substring(matcher.end());
    }
    // Everything after the host and port, including any query or fragment, becomes the path.
    path = strippedUrl;
  }

  /**
   * Returns an origin holding only the simplified host, or this one if it cannot be simplified.
   */
  private WebOrigin normalized() {
    // An IPv4 address at the start of the host yields an origin holding only that address.
    Matcher matcher = ipv4Pattern.matcher(host);
    if (matcher.find()) {
      return new WebOrigin(matcher.group());
    }
    // Matches only the exact lowercase host "localhost". The new origin drops the scheme, port and
    // path.
    if ("localhost".toLowerCase().equals(host)) {
      return new WebOrigin(host);
    }
    // Hosts that Guava cannot parse as a domain name, or that do not sit under a known public
    // suffix, are returned unchanged.
    if (!InternetDomainName.isValid(host)) {
      return this;
    }
    InternetDomainName domain = InternetDomainName.from(host);
    if (!domain.isUnderPublicSuffix()) {
      return this;
    }
    // Example: host "login.example.co.uk" normalizes to "example.co.uk", because "co.uk" is a
    // public suffix.
    return new WebOrigin(domain.topPrivateDomain().toString());
  }

  @Override
  public Fragment getFragment(int index, int size) {
    return CredentialSourceWebsiteFragment.newInstance(this, index, size);
  }

  @Override
  public Label getPrimaryLabel() {
    return toLabel();
  }

  @Override
  public Label getSecondaryLabel() {
    return toDisplayOrigin();
  }

  public WebLabel toLabel() {
    return new WebLabel(normalized().toString());
  }

  public WebLabel toDisplayOrigin() {
    if (host.equals(this.normalized().host) && port == -1 && path.isEmpty()) {
      return this.toLabel();
    }
    StringBuilder result = new StringBuilder().append(host);
    if (port > 0) {
      result.append(":");
      result.append(port);
    }
    result.append(path);
    return new WebLabel(result.toString());
  }

  public String getOriginalUrl() {
    return originalUrl;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof WebOrigin)) return false;
    WebOrigin other = (WebOrigin) o;
    return Objects.equals(this.toString(), other.toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append(schemePrefix);
    if (hasWww) {
      result.append("www.");
    }
    result.append(host);
    if (port > 0) {
      result.append(":");
      result.append(port);
    }
    result.append(path);
    return result.toString();
  }

}
