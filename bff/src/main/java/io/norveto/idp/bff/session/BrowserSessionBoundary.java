/*
 * Builds and checks the session cookie and request-origin rules for one application origin. The
 * constructor checks that the origin is a bare scheme, host and optional port, requires HTTPS
 * except for loopback development, and fixes the cookie name and the set of accepted Origin
 * values. The cookie helpers share that name and the attributes suffix, and forLoginState derives
 * a sibling name per login attempt. The request checks compare Origin, Sec-Fetch-Site and a CSRF
 * handle, and returnPath reduces redirect targets to local paths.
 */
package io.norveto.idp.bff.session;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class BrowserSessionBoundary {
    private final String origin;
    private final String cookieName;
    private final Set<String> allowedOrigins;
    private final boolean secure;

    public BrowserSessionBoundary(URI origin, String application, boolean loopbackDevelopment) {
        this(origin, application, loopbackDevelopment, Set.of());
    }

    public BrowserSessionBoundary(URI origin, String application, boolean loopbackDevelopment,
                                  Set<URI> frontendOrigins) {
        // An absent port (-1) passes, while 0 and values above 65535 are rejected; the application
        // must be 1 to 48 lowercase letters, digits or hyphens.
        if (origin==null||origin.getHost()==null||origin.getUserInfo()!=null||origin.getRawQuery()!=null
                ||origin.getRawFragment()!=null||(origin.getRawPath()!=null&&!origin.getRawPath().isEmpty())
                ||origin.getPort()==0||origin.getPort()>65535||application==null||
                !application.matches("[a-z0-9-]{1,48}")) throw new IllegalArgumentException("A canonical application origin is required");
        secure = "https".equalsIgnoreCase(origin.getScheme());
        String host = origin.getHost().toLowerCase(Locale.ROOT);
        if (!secure && !(loopbackDevelopment && "http".equalsIgnoreCase(origin.getScheme()) &&
                (Set.of("localhost", "127.0.0.1", "[::1]").contains(host) || host.endsWith(".localhost"))))
            throw new IllegalArgumentException("BFF cookies require HTTPS");
        // Origin headers are compared to this exact string, so it must match their spelling.
        this.origin = origin.toASCIIString();
        var allowed = new HashSet<String>();
        allowed.add(this.origin);
        // Each frontend passes the same checks through the three-argument constructor, whose
        // frontend set is empty, so validation goes only one level deep.
        for (URI frontend : frontendOrigins) allowed.add(new BrowserSessionBoundary(frontend, application, loopbackDevelopment).origin());
        allowedOrigins = Set.copyOf(allowed);
        // Application "portal" gives "__Host-portal-session" over HTTPS and "local-portal-session"
        // over loopback HTTP; the prefix pairs with the Secure and Path=/ attributes and the
        // absent Domain attribute.
        this.cookieName = (secure ? "__Host-" : "local-") + application + "-session";
    }
    public String origin(){return origin;}
    public String cookieName(){return cookieName;}
    private BrowserSessionBoundary(BrowserSessionBoundary source,String cookieName){origin=source.origin;allowedOrigins=source.allowedOrigins;secure=source.secure;this.cookieName=cookieName;}
    /**
     * Appends the 64-character SHA-256 hex digest of the state, so each login attempt gets its own
     * cookie name without exposing the state.
     */
    public BrowserSessionBoundary forLoginState(BrowserHandle state){try{String suffix=HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(state.reveal().getBytes(StandardCharsets.US_ASCII)));return new BrowserSessionBoundary(this,cookieName+"-"+suffix);}catch(NoSuchAlgorithmException unavailable){throw new IllegalStateException(unavailable);}}
    /**
     * Only checks whether the name is present: unlike readCookie, it accepts repeats and sets no
     * size limit.
     */
    public boolean hasCookie(List<String> cookieHeaders){return cookieHeaders!=null&&cookieHeaders.stream().filter(Objects::nonNull)
            .flatMap(header->Arrays.stream(header.split(";"))).anyMatch(part->part.split("=",2)[0].trim().equals(cookieName));}
    public String setCookie(BrowserHandle handle, Duration lifetime) {
        // The range is 1 second to 24 hours; toSeconds truncates, so 1500 ms becomes Max-Age=1 and
        // 999 ms is rejected.
        if (lifetime==null||lifetime.toSeconds()<1||lifetime.compareTo(Duration.ofHours(24))>0)
            throw new IllegalArgumentException("Invalid cookie lifetime");
        return cookieName+"="+handle.reveal()+attributes()+"; Max-Age="+lifetime.toSeconds();
    }
    /**
     * An empty value with the same attributes and Max-Age=0 replaces the stored cookie and deletes
     * it.
     */
    public String clearCookie(){return cookieName+"="+attributes()+"; Max-Age=0";}
    public Optional<BrowserHandle> readCookie(List<String> cookieHeaders) {
        if (cookieHeaders==null) return Optional.empty();
        int size=0;String found=null;
        for (String header:cookieHeaders) {
            // The 8192 limit applies to the combined length of all headers, not to each header.
            if (header==null||(size+=header.length())>8192) return Optional.empty();
            for (String part:header.split(";")) {
                int separator=part.indexOf('=');
                if (separator<0||!part.substring(0,separator).trim().equals(cookieName)) continue;
                // a repeated session cookie is ambiguous and therefore rejected
                if (found!=null) return Optional.empty();
                found=part.substring(separator+1).trim();
            }
        }
        // When no cookie matches, found stays null and parse returns empty.
        return BrowserHandle.parse(found);
    }
    public boolean permitsMutation(String method, List<String> origins, List<String> csrfHeaders, BrowserHandle expectedCsrf, String fetchSite) {
        // Only state-changing methods qualify, compared case-sensitively, so GET and "post" are
        // refused before any token check.
        if (!Set.of("POST","PUT","PATCH","DELETE").contains(method==null?"":method)||!permitsSocket(origins,fetchSite)||
                csrfHeaders==null||csrfHeaders.size()!=1||expectedCsrf==null) return false;
        // The handle in the single CSRF header must parse, then both values are compared with
        // MessageDigest.isEqual, which does not stop at the first differing byte.
        return BrowserHandle.parse(csrfHeaders.getFirst())
                .map(received->MessageDigest.isEqual(expectedCsrf.reveal().getBytes(StandardCharsets.US_ASCII),
                        received.reveal().getBytes(StandardCharsets.US_ASCII))).orElse(false);
    }
    public boolean permitsSocket(List<String> origins, String fetchSite) {
        // Exactly one Origin value from the allowed set is required. A missing Sec-Fetch-Site or
        // "same-origin" passes, and "same-site" passes only for a frontend origin, not the
        // application's own.
        return origins!=null&&origins.size()==1&&allowedOrigins.contains(origins.getFirst())
                &&(fetchSite==null||fetchSite.equals("same-origin")||!origin.equals(origins.getFirst())&&fetchSite.equals("same-site"));
    }
    public static String returnPath(String requested) {
        // Requires a root-relative path and rejects "//" prefixes, control characters, space, DEL,
        // backslashes and their percent-encoded forms; any failure returns "/".
        if(requested==null||requested.length()>2048||!requested.startsWith("/")||requested.startsWith("//")||requested.chars().anyMatch(c->c<=0x20||c==0x7f||c=='\\')||
                requested.matches("(?is).*%(?:0[0-9a-f]|1[0-9a-f]|7f|5c).*"))
            return "/";
        try {
            URI uri=URI.create(requested);
            // getPath decodes percent escapes, so "/a/%2e%2e/b" becomes "/a/../b" and is caught by
            // the dot-segment check.
            String decodedPath=uri.getPath();
            return uri.isAbsolute()||uri.getRawAuthority()!=null||decodedPath.startsWith("//")||decodedPath.indexOf('\\')>=0||
                    Arrays.stream(decodedPath.split("/",-1)).anyMatch(p->p.equals(".")||p.equals(".."))?"/":requested;
        } catch(IllegalArgumentException ignored){return "/";}
    }
    /**
     * Secure is added only for HTTPS origins.
     */
    private String attributes(){return "; Path=/; HttpOnly; SameSite=Lax"+(secure?"; Secure":"");}
}
