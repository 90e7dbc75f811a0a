/*
 * Adapts a Reactor Netty HttpServerRequest to the agent's Request interface. The constructor
 * splits the query string off the raw URI and parses it once into a key/value map, which the
 * parameter getters then read, while the header getters go straight to the request's headers.
 * Attributes are not kept on the request object but in a static map keyed by request id, shared by
 * all instances, so separate wrappers with the same id see the same attributes.
 */
package valvadex.http.reactor;

import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import reactor.netty.http.server.HttpServerRequest;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.EmptyEnumeration;
import valvadex.agent.api.util.IteratorEnumeration;
import valvadex.util.StringKeyLinkedMap;

public class RequestReact implements Request{

    HttpServerRequest req;
    String queryString;
    Map<String, String> params;
    /**
     * Shared by all instances and decremented on each parse failure, so at most ten failures are
     * logged in total.
     */
    static int cnt = 10;
    public RequestReact(HttpServerRequest req) {
        this.req = req;
        String uri = this.req.uri();
        int questionMark = uri.indexOf("?");
        this.queryString = null;
        // The test is greater than zero, so a URI that starts with '?' gets no query string;
        // "/a?x=1" gives "x=1".
        if (questionMark > 0) {
            this.queryString = uri.substring(questionMark+1);
        }
        try {
            // params is still null when the constructor runs, so in practice only a present query
            // string triggers parsing.
            if (this.queryString != null && (params == null || params.size() == 0)) {
                Map<String, String> buffer = new HashMap<String, String>();
                char[] chars = queryString.toCharArray();
                // '=' and '&' alternate between ending a key and ending its value
                boolean isKey = true;
                StringBuilder sb = new StringBuilder();
                String key = null;
                String value = null;
                // For "a=1&b=2", '=' ends key "a", '&' ends value "1" and stores it, then "b"
                // becomes the key and "2" is stored after the loop.
                for (int i = 0; i < chars.length; i++) {
                    switch (chars[i]) {
                        case '=':
                        case '&':
                            if (isKey) {
                                key = sb.toString();
                                sb  = new StringBuilder();
                            } else {
                                value = sb.toString();
                                sb  = new StringBuilder();
                                // A repeated key overwrites the value stored earlier.
                                buffer.put(key, value);
                            }
                            isKey = !isKey;
                            break;
                        default:
                            sb.append(chars[i]);
                            break;
                    }
                }
                // The final pair has no trailing separator, so it is stored after the loop if a value
                // was being read. With no '=' or '&' at all, key stays null and nothing is stored.
                value = sb.toString();
                if (!isKey && key != null && value != null) {
                    buffer.put(key, value);
                }
                params = buffer;
            }
        } catch (Throwable t) {
            // On failure params stays null, so getParameterNames is empty and getParameter returns
            // null.
            if (cnt-- > 0) {
                Logger.println("spring-boot-2.7", "queryString parsing error", t);
            }
        }
    }

    public Enumeration getHeaderNames() {
        Set<String> set = req.requestHeaders().names();
        return new IteratorEnumeration(set.iterator());
    }

    public Enumeration getParameterNames() {
        // params is null when the URI has no query string or parsing failed.
        if (params == null) {
            return new EmptyEnumeration();
        }
        return new IteratorEnumeration(params.keySet().iterator());
    }

    public String getHeader(String key) {
        return req.requestHeaders().get(key);
    }

    public String getParameter(String key) {
        if (params != null) {
            return params.get(key);
        }
        return null;
    }

    public String getRequestURI() {
        try {
            // Prepends "/" to the result of path().
            return "/" + req.path();
        } catch (Throwable t) {
            return safePath();
        }
    }


    public StringBuffer getRequestURL() {
        try {
            return new StringBuffer("/" + req.path());
        } catch (Throwable t) {
            return new StringBuffer(safePath());
        }
    }

    /**
     * Builds the path from the raw URI: "api/x?y=1" becomes "/api/x", while a null, empty or
     * "?y=1" URI becomes "/".
     */
    private String safePath() {
        String uri = req.uri();
        if (uri == null) return "/";
        int q = uri.indexOf('?');
        if (q >= 0) {
            uri = uri.substring(0, q);
        }
        if (uri.isEmpty()) return "/";
        return uri.charAt(0) == '/' ? uri : "/" + uri;
    }

    public String getMethod() {
        return req.method().name();
    }

    public String getQueryString() {
        return queryString;
    }

    public String getContentType() {
        return this.getHeader("Content-Type");
    }

    @Override
    public String getRemoteAddr() {
        InetSocketAddress remoteAddress = req.remoteAddress();
        return (remoteAddress == null) ? "0.0.0.0" : remoteAddress.getAddress().getHostAddress();
    }

    @Override
    public void setCharacterEncoding(String s) {

    }

    @Override
    public boolean isSupportAttr() {
        return false;
    }

    @Override
    public Object getAttribute(String s) {
        // With a null request id, attributes can't be stored or read, so this returns null and
        // setAttribute does nothing.
        String reqId = req.requestId();
        Map<String,Object> data;
        if (reqId != null) {
            // intern returns the map for this id, built by create as an empty HashMap when needed.
            data = reqmap.intern(reqId);
            return data.get(s);
        }
        return null;
    }

    @Override
    public void setAttribute(String s, Object o) {
        String reqId = req.requestId();
        Map<String,Object> data;
        if (reqId != null) {
            data = reqmap.intern(reqId);
            data.put(s, o);
        }
    }


    // attributes kept per request id, bounded to the most recent 500 requests
    static StringKeyLinkedMap<Map<String,Object>> reqmap = new StringKeyLinkedMap<Map<String,Object>>() {
        @Override
        protected Map<String, Object> create(String key) {
            // Each request id gets its own mutable map that getAttribute and setAttribute share.
            return new HashMap<>();
        }
    }.setMax(500);

}
