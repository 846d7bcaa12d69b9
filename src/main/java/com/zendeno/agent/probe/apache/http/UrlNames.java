/*
 * Derives display names for HTTP requests from URL text, URI or URL objects. The scripted methods
 * first ask an optional user script and fall back to the plain naming when the script is absent or
 * throws; a stack trace is printed only when user-script debugging is on. nameFromString drops the
 * query and any userinfo before the host. describeUri and describeUrl rebuild scheme, host, a
 * non-default port and the path, so query, fragment and userinfo never appear.
 */
package com.zendeno.agent.probe.apache.http;

import com.zendeno.agent.GlobalScriptContext;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.scripts.HttpClientHotspotScript;

import java.net.URI;
import java.net.URL;

public class UrlNames {

    static String scriptedName(String input, HttpClientHotspotScript transformer) {
        if ( transformer != null ) {
            try {
                return transformer.getName(GlobalScriptContext.getInstance(), input);
            }
            catch (Throwable ex) {
                if ( BaseProbe.isDebugUserScripts() ) ex.printStackTrace();
            }
        }
        return nameFromString(input);
    }

    public static String nameFromString(String url)
    {
        int at = url.indexOf('@');
        int q = url.indexOf('?');
        // An '@' after the '?' belongs to the query and is ignored.
        if ( q == -1 ) q = url.length(); else if ( at > q ) at = -1;
        String name = null;
        try {
            if ( at > -1 ) {
                final int urlStart = url.indexOf("://");
                final int leadingSlash = url.indexOf('/', urlStart == -1 ? 0 : urlStart + 3);
                // The '@' counts as a userinfo separator only when no path slash comes before it.
                if ( leadingSlash == -1 || leadingSlash > at) {
                    final StringBuilder builder = new StringBuilder();
                    if ( urlStart == -1 ) {
                        builder.append(url, at + 1, q);
                    }
                    else {
                        builder.append(url, 0, urlStart).append("://").append(url, at + 1, q);
                    }
                    name = builder.toString();
                }
            }
        }
        catch ( Throwable e) {
            // Ignore
        }
        // When no userinfo was stripped, the name is the input cut at the query.
        if ( name == null ) name = url.substring(0, q);

        return name;
    }


    /**
     * The script receives the URI's full string; the fallback drops query and userinfo.
     */
    static String scriptedUriName(URI url, HttpClientHotspotScript transformer) {
        if ( transformer != null ) {
            try {
                return transformer.getName(GlobalScriptContext.getInstance(), url.toString());
            }
            catch (Throwable ex) {
                if ( BaseProbe.isDebugUserScripts() ) ex.printStackTrace();
            }
        }
        return describeUri(url);
    }

    /**
     * The script sees inputName, but the fallback is built from the URI.
     */
    static String scriptedStringUriName(String inputName, URI url, HttpClientHotspotScript transformer) {
        if ( transformer != null ) {
            try {
                return transformer.getName(GlobalScriptContext.getInstance(), inputName);
            }
            catch (Throwable ex) {
                if ( BaseProbe.isDebugUserScripts() ) ex.printStackTrace();
            }
        }
        return describeUri(url);
    }

    /**
     * The script sees inputName, but the fallback is built from the URL.
     */
    static String scriptedStringUrlName(String inputName, URL url, HttpClientHotspotScript transformer) {
        if ( transformer != null ) {
            try {
                return transformer.getName(GlobalScriptContext.getInstance(), inputName);
            }
            catch (Throwable ex) {
                if ( BaseProbe.isDebugUserScripts() ) ex.printStackTrace();
            }
        }
        return describeUrl(url);
    }

    public static String describeUri(URI uri)
    {
        StringBuilder builder = new StringBuilder();

        final String scheme = uri.getScheme();
        if ( scheme != null ) builder.append(scheme).append("://");

        final String host = uri.getHost();
        if ( host != null ) builder.append(host);

        // We add the port if it is not the standard port.
        final int port = uri.getPort();
        if ( port != -1 && port != 80 && port != 443) builder.append(":").append(port);

        final String path = uri.getPath();
        if ( path != null && path.length() > 0 ) {
            // A slash is inserted before a path that lacks one, keeping host and path apart.
            if ( !path.startsWith("/") ) builder.append("/");
            builder.append(path);
        }

        return builder.toString();
    }

    public static String describeUrl(URL uri)
    {
        StringBuilder builder = new StringBuilder();

        final String scheme = uri.getProtocol();
        if ( scheme != null ) builder.append(scheme).append("://");

        final String host = uri.getHost();
        if ( host != null ) builder.append(host);

        final int port = uri.getPort();
        // Same port rule as describeUri: -1, 80 and 443 are omitted.
        if ( port != -1 && port != 80 && port != 443) builder.append(":").append(port);

        final String path = uri.getPath();
        if ( path != null && path.length() > 0 ) {
            if ( !path.startsWith("/") ) builder.append("/");
            builder.append(path);
        }

        return builder.toString();
    }
}
